// Stand-in for the FLAS compiler (the maker's compiler, not fetched and not rebuilt): instead of compiling FLAS, it
// accepts each source NAME.fl whose NAME is a Java identifier and whose text is not blank, and turns the package into
// the outputs a compilation hands on: PACKAGE.js (the sources as a JS object), PACKAGE.flim (the class names), a jar
// with a real class per source, the FL type PACKAGE.NAME (its text in the constant SOURCE), and one assembly named after the package
// whose properties are the "key: value" lines of the package's assembly files. A source it can't accept is an error,
// and then nothing is handed on.
package org.flasck.flas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.lang.model.SourceVersion;

import org.flasck.flas.compiler.jsgen.packaging.JSUploader;
import org.flasck.flas.errors.ErrorResult;
import org.flasck.jvm.rallavan.ContentObject;
import org.flasck.jvm.rallavan.PackageSources;
import org.json.JSONObject;
import org.zinutils.bytecode.ByteCodeEnvironment;

public class Main {
	public static void uploader(ErrorResult errors, Configuration config, PackageSources pkg, JSUploader uploader) throws Exception {
		String pkgName = pkg.getPackageName();
		Map<String, String> sources = new LinkedHashMap<>();
		for (ContentObject co : pkg.sources()) {
			String file = co.key().substring(co.key().lastIndexOf('/') + 1);
			String name = file.endsWith(".fl") ? file.substring(0, file.length() - 3) : null;
			String text = name == null ? null : co.asString();
			if (name == null || !SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name))
				errors.message(file + ": not a FLAS source name");
			else if (text.isBlank())
				errors.message(file + ": empty source");
			else
				sources.put(name, text);
		}
		if (errors.hasErrors())
			return;

		uploader.uploadJs(write(config.writeJS, pkgName + ".js", "var " + pkgName.replace('.', '_') + " = " + new JSONObject(sources).toString(1) + ";\n"));
		ByteCodeEnvironment bce = new ByteCodeEnvironment();
		StringBuilder flim = new StringBuilder();
		for (Map.Entry<String, String> e : sources.entrySet()) {
			bce.newClass(pkgName + "." + e.getKey()).defineConstant("SOURCE", e.getValue());
			flim.append(pkgName + "." + e.getKey() + "\n");
		}
		uploader.uploadFlim(write(config.writeJVM, pkgName + ".flim", flim.toString()));
		uploader.uploadJar(bce, pkgName);

		uploader.visitAssembly(pkgName);
		for (ContentObject co : pkg.assemblies()) {
			for (String line : co.asString().split("\n")) {
				int idx = line.indexOf(':');
				if (idx > 0)
					uploader.visitProperty(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
			}
		}
		uploader.leaveAssembly();
		uploader.traversalDone();
	}

	private static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
		return f;
	}
}
