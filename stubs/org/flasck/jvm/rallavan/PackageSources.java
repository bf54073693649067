// Stand-in for FLAS's PackageSources (the maker's FLAS runtime, not fetched): the uploaded files of a package.
package org.flasck.jvm.rallavan;

import java.util.List;

public interface PackageSources {
	String getPackageName();
	List<ContentObject> sources();
	List<ContentObject> assemblies();
}
