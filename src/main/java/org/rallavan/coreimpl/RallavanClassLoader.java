/*
 * Loads classes from jar packages held in content storage, and defers to the parent loader's own
 * lookup when no package supplies the class. Packages are keyed by their storage key minus the
 * "packages/jar/" prefix. findClass picks the first key whose part before any "/" is a prefix of
 * the dotted class name, then scans that jar's zip entries for the matching .class path.
 */
package org.rallavan.coreimpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.FileUtils;

public class RallavanClassLoader extends ClassLoader {
	private final Logger logger = LoggerFactory.getLogger("RallavanServer");
	/**
	 * Reverses natural string order, so a key that extends another, such as "org.a.b" beside
	 * "org.a", is visited first and the more specific package wins.
	 */
	private final Comparator<String> invertor = (x, y) -> -x.compareTo(y); 
	private final TreeMap<String,ContentObject> packages = new TreeMap<>(invertor);
	
	public RallavanClassLoader(@Param("loader") ClassLoader loader, @Param("contentStore") ContentStorage contentStore) {
		super(loader);
		if (contentStore != null) {
			List<ContentObject> packages = contentStore.prefixed("packages/jar/");
			for (ContentObject co : packages) {
				addPackage(co);
			}
		}
	}
	
	public void addPackage(ContentObject co) {
		// A later package with the same stripped key replaces the earlier one.
		packages.put(co.key().replaceFirst("packages/jar/", ""), co);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		String path = FileUtils.convertDottedToSlashPath(name) + ".class";
		for (Map.Entry<String, ContentObject> e : packages.entrySet()) {
			String pfx = e.getKey();
			// For a key like "org.a.b/lib.jar", only "org.a.b" is matched against the class name.
			int idx = pfx.indexOf("/");
			if (idx != -1)
				pfx = pfx.substring(0, idx);
			if (name.startsWith(pfx)) {
				ByteArrayInputStream bais = new ByteArrayInputStream(e.getValue().asByteArray());
				ZipInputStream zis = new ZipInputStream(bais);
				try {
					ZipEntry ze;
					Set<String> have = new TreeSet<>();
					while ((ze = zis.getNextEntry()) != null) {
						if (ze.getName().equals(path)) {
							byte[] bs = FileUtils.readAllStream(zis);
							return super.defineClass(name, bs, 0, bs.length);
						}
						have.add(ze.getName());
					}
					logger.error("No class found for " + name + " have package " + e.getKey() + " with " + have);
					// Only the first matching package is searched; a miss there ends the loop
					// rather than trying shorter prefixes.
					break;
				} catch (IOException ex) {
					logger.error("error unzipping package " + e.getKey(), ex);
					break;
				}
			}
		}
		if (name.startsWith("org.zinapps"))
			logger.error("did not find package for " + name + " in " + packages.keySet());
		// Without an override in the parent chain, ClassLoader.findClass throws
		// ClassNotFoundException.
		return super.findClass(name);
	}
	
	@Override
	public String toString() {
		return "RallavanClassLoader[" + packages + "]";
	}
}
