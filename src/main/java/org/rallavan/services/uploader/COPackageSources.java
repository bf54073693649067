/*
 * Exposes the content-object lists held in a code package version's fields through the
 * PackageSources interface. This lets the compiler read sources, tests, assemblies, generated
 * JavaScript and flims from a stored record, with each accessor reading one named field through
 * asList.
 */
package org.rallavan.services.uploader;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.rallavan.ContentObject;
import org.flasck.jvm.rallavan.PackageSources;
import org.rallavan.CodePackageVersion;

public class COPackageSources implements PackageSources {
	private final CodePackageVersion codepkgvers;

	public String getPackageName() {
		return (String) codepkgvers.get("packageName");
	}
	
	public COPackageSources(CodePackageVersion codepkgvers) {
		this.codepkgvers = codepkgvers;
	}

	public List<ContentObject> webs() {
		return asList("webzips");
	}

	public List<ContentObject> sources() {
		return asList("sources");
	}

	public List<ContentObject> unitTests() {
		return asList("unitTests");
	}

	public List<ContentObject> assemblies() {
		return asList("assemblies");
	}

	public List<ContentObject> systemTests() {
		return asList("systemTests");
	}

	public List<ContentObject> livejs() {
		return asList("livejs");
	}

	public List<ContentObject> testjs() {
		return asList("testjs");
	}
	
	public List<ContentObject> flims() {
		return asList("flim");
	}
	
	@SuppressWarnings("unchecked")
	private List<ContentObject> asList(String fld) {
		List<ContentObject> ret = (List<ContentObject>) codepkgvers.get(fld);
		// An absent field yields a new empty list, so callers never get null, but adding to that
		// list does not change the record.
		if (ret == null)
			return new ArrayList<ContentObject>();
		return ret;
	}
}
