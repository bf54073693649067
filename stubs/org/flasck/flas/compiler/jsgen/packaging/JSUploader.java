// Stand-in for FLAS's JSUploader (the maker's FLAS compiler, not fetched): where a compilation sends its outputs,
// and the traversal of the package's assembly.
package org.flasck.flas.compiler.jsgen.packaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.flasck.jvm.rallavan.ContentObject;
import org.zinutils.bytecode.ByteCodeEnvironment;

public interface JSUploader {
	ContentObject uploadJs(File f);
	ContentObject uploadFlim(File f);
	void uploadJar(ByteCodeEnvironment bce, String pkgName);
	ContentObject uploadResource(String type, String name, InputStream is, long length, boolean close, String ctype) throws IOException;
	void visitAssembly(String name);
	void visitProperty(String name, String value);
	void leaveAssembly();
	void traversalDone() throws Exception;
}
