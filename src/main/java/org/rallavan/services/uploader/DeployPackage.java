/*
 * Compiles a stored code package version and stores what the compiler produces. rememberPackage
 * and compileIt supply the handlers for the package and version lookups. They fill the codepkg and
 * codepkgvers slots and request the linked flascklib, dependency and module versions by id.
 * invokeCompiler takes all five slots, wraps each version in a COPackageSources, and runs the
 * compiler with a StoreAssembly receiving its output, using temporary directories that are deleted
 * afterwards. Compiler errors or exceptions abort the unit of work, and reply and error report to
 * the idempotent handler.
 */
package org.rallavan.services.uploader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.flasck.flas.Configuration;
import org.flasck.flas.Main;
import org.flasck.flas.errors.ErrorResult;
import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.core.concepts.EntityReference;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class DeployPackage implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private TDAStorage storage;
	private TxManager txmgr;
	private ContentStorage cs;
	private ZiIdFactory factory;
	private final UnitOfWork uow;
	private String packageName;
	private String version;
	private IdempotentHandler ih;
	private FLEvalContext cx;
	private RallavanClassLoader classLoader;

	/**
	 * Both are created once per instance: invokeCompiler fills the configuration and checks errors
	 * after the compiler returns.
	 */
	private final ErrorResult errors;
	private final Configuration config;

	public DeployPackage(TDAStorage storage, TxManager txmgr, ContentStorage cs, ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String packageName, String version, IdempotentHandler ih, RallavanClassLoader classLoader) {
		this.storage = storage;
		this.txmgr = txmgr;
		this.cs = cs;
		this.factory = factory;
		this.uow = uow;
		this.packageName = packageName;
		this.version = version;
		this.ih = ih;
		this.classLoader = classLoader;
		this.cx = (FLEvalContext) uow;
		errors = new ErrorResult();
		config = new Configuration(errors, new String[0]);
	}

	public Object rememberPackage(Relation r) {
		return new DataHandler() {

			@Override
			public void success(EvalContext cx) {
			}

			@Override
			public void failure(EvalContext cx, Object error) {
				uow.fatalError(new RuntimeException((String)error));
			}

			@Override
			public Object missing(FLEvalContext cx, Object[] args) {
				uow.fatalError(new RuntimeException("There is no package " + packageName));
				return null;
			}

			@Override
			public Object value(FLEvalContext cx, Object[] args) {
				try {
					CodePackage cp = (CodePackage) args[0];
					r.load("codepkg", cp);
				} catch (Throwable t) {
					uow.fatalError(t);
				}
				return null;
			}

			public Object name() {
				return null;
			}
		};
	}

	public DataHandler compileIt(Relation r) {
		return new DataHandler() {

			@Override
			public void success(EvalContext cx) {
			}

			@Override
			public void failure(EvalContext cx, Object error) {
				uow.fatalError(new RuntimeException((String)error));
			}

			@Override
			public Object missing(FLEvalContext cx, Object[] args) {
				uow.fatalError(new RuntimeException("There is no package " + packageName + ":" + version));
				return null;
			}

			@Override
			public Object value(FLEvalContext cx, Object[] args) {
				try {
					CodePackageVersion cpv = (CodePackageVersion) args[0];
					r.load("codepkgvers", cpv);
					// flascklib is held as an entity reference, and its target id is fetched into
					// the flascklib slot. When there is no reference, the slot is filled with
					// null, so each of the three slots below receives either a fetch or an
					// explicit null.
					if (cpv._field_flascklib(cx, null) != null) {
						EntityReference er = (EntityReference) cpv._field_flascklib(cx, null);
						r.get("flascklib", er.refersTo().toString());
					} else
						r.load("flascklib", null);
					@SuppressWarnings("unchecked")
					List<EntityReference> deps = (List<EntityReference>) cpv._field_dependencies(cx, null);
					if (deps != null && !deps.isEmpty()) {
						List<String> dlist = new ArrayList<>();
						// Each reference becomes the id of the version it points to, and the list
						// fetch fills the slot with the matching records.
						for (EntityReference er : deps)
							dlist.add(er.refersTo().toString());
						r.getList("dependencies", dlist);
					} else
						r.load("dependencies", null);
					@SuppressWarnings("unchecked")
					List<EntityReference> modules = (List<EntityReference>) cpv._field_modules(cx, null);
					if (modules != null && !modules.isEmpty()) {
						List<String> dlist = new ArrayList<>();
						for (EntityReference er : modules)
							dlist.add(er.refersTo().toString());
						r.getList("modules", dlist);
					} else
						r.load("modules", null);
				} catch (Throwable t) {
					uow.fatalError(t);
				}
				return null;
			}

			public Object name() {
				return null;
			}
		};
	}

	public void invokeCompiler(Relation r, @Slot("codepkg") CodePackage codepkg, @Slot("codepkgvers") CodePackageVersion codepkgvers, @Slot("flascklib") CodePackageVersion flascklib, @Slot("modules") List<CodePackageVersion> modules, @Slot("dependencies") List<CodePackageVersion> dependencies) throws IOException {
		logger.info("flascklib = " + flascklib + " modules = " + modules + " dependencies = " + dependencies);
		// Without a flascklib, the configuration field keeps whatever the constructor gave it.
		if (flascklib != null)
			config.flascklibCPV = new COPackageSources(flascklib);
		// Fresh lists are built on each call, with one adapter per linked version.
		config.dependencies = new ArrayList<>();
		if (dependencies != null)
			for (CodePackageVersion cpv : dependencies)
				config.dependencies.add(new COPackageSources(cpv));
		config.moduleCOs = new ArrayList<>();
		if (modules != null)
			for (CodePackageVersion cpv : modules)
				config.moduleCOs.add(new COPackageSources(cpv));
		// Three separate temporary directories are used: one for JavaScript output, one for JVM
		// output and one for JS test HTML.
		config.writeJS = Files.createTempDirectory("zinikijs").toFile();
		config.writeJVM = Files.createTempDirectory("zinikijs").toFile();
		config.jstestdir = Files.createTempDirectory("testhtml").toFile().getPath();
		// StoreAssembly receives the compiler's output, together with the package, the version
		// record and the class loader.
		StoreAssembly storer = new StoreAssembly(cx, storage, txmgr, factory, cs, classLoader, version, codepkg, codepkgvers);
		try {
			logger.info("compiling " + codepkgvers.id());
			// The version being deployed supplies the input sources, and compile problems are
			// collected in errors instead of being thrown.
			Main.uploader(errors, config, new COPackageSources(codepkgvers), storer);
			logger.info("returning " + (errors.hasErrors() ? "failure" : "success"));
			if (errors.hasErrors())
				uow.fatalError(new RuntimeException(errors.singleString()));
		} catch (Throwable ex) {
			logger.error("error in deploy call to compiler", ex);
			uow.fatalError(ex);
		} finally {
			// Cleanup runs whether the compile succeeded or not.
			for (File dir : new File[] { config.writeJS, config.writeJVM, new File(config.jstestdir) })
				try (Stream<Path> files = Files.walk(dir.toPath())) {
					// Files.walk lists a directory before its contents, so reverse order puts
					// deeper paths first. For example, zinikijs1/a/b.js is deleted before
					// zinikijs1/a, and zinikijs1/a before zinikijs1, because a directory that
					// still has contents cannot be deleted.
					files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
		}
	}

	public void reply(Relation r) {
		ih.success(cx);
	}

	public void error(TxError error) {
		String msg = "unknown error";
		if (error != null)
			msg = error.toString();
		ih.failure(cx, msg);
	}
}
