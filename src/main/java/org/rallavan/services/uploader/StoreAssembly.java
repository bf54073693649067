/*
 * Stores the output of an application build in content storage, as JavaScript, flim, resource and
 * jar objects keyed by type, name and version. Uploaded JS and flim objects are also appended to
 * lists on the package version record. Class bytes whose names match the package prefix are
 * streamed into one jar, which is then added to the class loader. When the base class calls save,
 * the package's latest version is set, the version is marked deployed, the assembly record is
 * upserted, and the relation is made ready.
 */
package org.rallavan.services.uploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.flasck.flas.compiler.jsgen.packaging.JSUploader;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.assembly.ApplicationAssembly;
import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.UploadContent;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.zinutils.bytecode.ByteCodeCreator;
import org.zinutils.bytecode.ByteCodeEnvironment;
import org.zinutils.utils.FileUtils;

public class StoreAssembly extends BuildApplicationAssembly implements RelationHandler, JSUploader {
	private final ZiIdFactory factory;
	private final GLUnitOfWork uow;
	private final Relation r;
	private final ContentStorage cs;
	private final String version;
	private final CodePackage codepkg;
	private final CodePackageVersion codepkgvers;
	private final RallavanClassLoader classLoader;
	private boolean wantBlock;

	public StoreAssembly(FLEvalContext cx, TDAStorage storage, TxManager txmgr, ZiIdFactory factory, ContentStorage cs, RallavanClassLoader classLoader, String version, CodePackage codepkg, CodePackageVersion codepkgvers) {
		super(cx);
		this.factory = factory;
		this.cs = cs;
		this.classLoader = classLoader;
		this.version = version;
		this.codepkg = codepkg;
		this.codepkgvers = codepkgvers;
		// The context must be a GLUnitOfWork; the relation made here with this object as handler
		// receives every update that save makes.
		uow = (GLUnitOfWork) cx;
		r = uow.relation(this);
		wantBlock = false;
	}

	@Override
	protected ContentObject get(String key) {
		return cs.get(key);
	}

	@Override
	public ContentObject uploadJs(File f) {
		// Any name containing "._" is skipped, and null is returned instead of a content object.
		if (f.getName().contains("._"))
			return null; // it's a macos thing
		// The key has the form packages/js/<name without extension>/<version>/<name>.
		ContentObject co = cs.upload("packages/js/" +FileUtils.dropExtension(f.getName())+"/"+version+"/"+f.getName(), f, "text/javascript; encoding=utf-8");
		// The list is created and stored on the record only on the first upload, and later uploads
		// append to it.
		List<ContentObject> livejs = (List<ContentObject>) codepkgvers._field_livejs(uow, null);
		if (livejs == null) {
			livejs = new ArrayList<>();
			codepkgvers.set("livejs", livejs);
		}
		livejs.add(co);
		return co;
	}

	public ContentObject uploadFlim(File f) {
		// Follows the same pattern as uploadJs, using the "flim" field and a text/flim content
		// type.
		ContentObject co = cs.upload("packages/flim/" +FileUtils.dropExtension(f.getName())+"/"+version+"/"+f.getName(), f, "text/flim");
		List<ContentObject> flims = (List<ContentObject>) codepkgvers._field_flim(uow, null);
		if (flims == null) {
			flims = new ArrayList<>();
			codepkgvers.set("flim", flims);
		}
		flims.add(co);
		return co;
	}

	@Override
	public ContentObject uploadResource(String type, String name, InputStream is, long length, boolean close, String ctype) throws IOException {
		// The upload is built from the stream and its length, with aname as the path segment
		// between type and version.
		return cs.upload("packages/" +type+"/"+aname+"/"+version+"/"+name, is, ctype, length, false);
	}
	
	public void uploadJar(ByteCodeEnvironment bce, String pkgName) {
		// Classes of "root.package" are matched by the "org.flasck.jvm.builtin" prefix; every
		// other package is matched by its own name.
		String pfx = pkgName;
		if (pkgName.equals("root.package"))
			pfx = "org.flasck.jvm.builtin";
		try {
			ZipOutputStream zos = null;
			UploadContent upload = null;
			for (ByteCodeCreator c : bce.all()) {
				String clname = c.getCreatedName();
				logger.info("upload " + pkgName + " with bce has class " + clname);
				// Classes containing "_st_" or "_ut_" are left out. The jar upload opens on the
				// first matching class, so a package with no matching classes uploads no jar.
				if (clname.startsWith(pfx) && !clname.contains("_st_") && !clname.contains("_ut_")) {
					if (zos == null) {
						upload = cs.upload("packages/jar/" +pkgName+"/"+version+"/"+pkgName+".jar", "application/jar");
						zos = new ZipOutputStream(upload.writeTo());
					}
					logger.info("uploading " + clname + " to " + pkgName);
					// A dotted class name becomes a path entry ending in ".class".
					zos.putNextEntry(new ZipEntry(FileUtils.convertDottedToPath(clname).getPath()+".class"));
					zos.write(c.generate());
				}
			}
			if (zos != null) {
				// Closing the stream finishes the jar before its content object is added to the
				// class loader.
				zos.close();
				classLoader.addPackage(upload.co());
			}
		} catch (IOException ex) {
			logger.error("could not upload jar for " + pkgName, ex);
			// An I/O failure is logged and also made fatal on the unit of work.
			uow.fatalError(ex);
		}
	}

	@Override
	protected void save(ApplicationAssembly assembly) {
		// latestVersion is copied from the version record's own "version" field.
		codepkg.set("latestVersion", codepkgvers.get("version"));
		r.update(codepkg.id(), codepkg);
		codepkgvers.set("deployed", true);
		r.update(codepkgvers.id(), codepkgvers);
		// The id combines "assembler", the host, "assembly" and aname, so upsert replaces any
		// earlier assembly with the same name on that host.
		String id = factory.simple("assembler", uow.trait(UOWHost.class).host, "assembly", aname).toString();
		r.upsert(id, assembly);
		r.makeReady();
	}

	@Override
	public void traversalDone() throws Exception {
		// The unit of work is blocked only when wantBlock is true.
		if (wantBlock)
			uow.block();
	}
}
