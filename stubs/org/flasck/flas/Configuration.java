// Stand-in for FLAS's Configuration (the maker's FLAS compiler, not fetched): the settings of a compilation.
package org.flasck.flas;

import java.io.File;
import java.util.List;

import org.flasck.flas.errors.ErrorResult;
import org.flasck.jvm.rallavan.PackageSources;

public class Configuration {
	public PackageSources flascklibCPV;
	public List<PackageSources> dependencies;
	public List<PackageSources> moduleCOs;
	public File writeJS;
	public File writeJVM;
	public String jstestdir;

	public Configuration(ErrorResult errors, String[] args) {
	}
}
