/*
 * Creates or refreshes a stored code package and one named version of it, then links that version
 * to flascklib, its modules and its dependencies. The packages handler either keeps a found
 * package and looks up the version, or asks for createPackage. The versions handler either resets
 * a found version or asks for createVersion, and both paths end with the version in the
 * codepkgvers slot. resolveDependencies starts one name lookup per link, and each
 * FindDependencyVersion picks the named package's latest version and hands off to an
 * AttachDependencyVersion, which adds a reference to the version record. The shared depcount lets
 * the last successful attach fill dependenciesReady.
 */
package org.rallavan.services.uploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.common.UOWHost;
import org.rallavan.core.fl.JVMEntityReference;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class CreateNewPackage implements RelationHandler {
	/**
	 * Chooses which field of the version record a resolved reference goes into.
	 */
	public enum Type { FLASCKLIB, MODULE, DEPENDENCY };
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final ZiIdFactory factory;
	private final UnitOfWork uow;
	private final FLEvalContext cx;
	private final DataStore ds;
	private final ZiId appArena;
	private final String name;
	private final String version;
	private final List<String> modules;
	private final List<String> dependencies;
	private final IdempotentHandler ih;

	/**
	 * Handles the packageByName lookup for one required package and turns its name into a
	 * versioned lookup.
	 */
	public class FindDependencyVersion implements DataHandler {
		private final Relation r;
		private final CodePackageVersion codepkgvers;
		private final Type ty;
		private final String askedFor;

		public FindDependencyVersion(Relation r, CodePackageVersion codepkgvers, Type ty, String d) {
			this.r = r;
			this.codepkgvers = codepkgvers;
			this.ty = ty;
			this.askedFor = d;
		}

		@Override
		public void success(EvalContext cx) {
		}

		@Override
		public void failure(EvalContext cx, Object error) {
			logger.error("failure recovering dependency"+error);
			// Each failure path in these handlers reports to the idempotent handler and aborts the
			// unit of work. It also fills dependenciesReady with the error or the name, so the
			// wait ends without depcount reaching zero.
			ih.failure(cx, error);
			uow.fatalError(new RuntimeException((String)error));
			r.load("dependenciesReady", error);
		}

		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			logger.error("no such dependency"+askedFor);
			ih.failure(CreateNewPackage.this.cx, "no such dependency " + askedFor);
			uow.fatalError(new RuntimeException("no such dependency " + askedFor));
			r.load("dependenciesReady", askedFor);
			return null;
		}

		public Object name() {
			return null;
		}

		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			CodePackage pkg = (CodePackage) args[0];
			// The package's latestVersion, which attachJsToCPV sets when a version of that package
			// is uploaded, decides which version gets linked. For example, a module "ui" whose
			// latestVersion is "2.1" is looked up in packageByNameVersion under the key ["ui",
			// "2.1"].
			String rv = (String) pkg._field_latestVersion(cx, new Object[0]);
			if (rv == null) {
				logger.error("no version provided for dependency " + askedFor);
				ih.failure(cx, "no version provided for dependency " + askedFor);
				uow.fatalError(new RuntimeException("no version provided for dependency " + askedFor));
				r.load("dependenciesReady", askedFor);
				return null;
			}
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByNameVersion",  Arrays.asList(askedFor, rv), new AttachDependencyVersion(r, codepkgvers, ty, askedFor, rv)});
			return null;
		}
		
	}

	/**
	 * Handles the packageByNameVersion lookup and records a reference to the version it finds.
	 */
	public class AttachDependencyVersion implements DataHandler {
		private final Relation r;
		private final CodePackageVersion codepkgvers;
		private final Type ty;
		private final String askedFor;
		private final String refv;

		public AttachDependencyVersion(Relation r, CodePackageVersion codepkgvers, Type ty, String d, String version) {
			this.r = r;
			this.codepkgvers = codepkgvers;
			this.ty = ty;
			this.askedFor = d;
			this.refv = version;
		}

		@Override
		public void success(EvalContext cx) {
		}

		@Override
		public void failure(EvalContext cx, Object error) {
			logger.error("failure recovering dependency"+error);
			ih.failure(cx, error);
			uow.fatalError(new RuntimeException((String)error));
			r.load("dependenciesReady", error);
		}

		@Override
		public Object missing(FLEvalContext cx, Object[] args) {
			logger.error("no such dependency: "+askedFor + " " + refv);
			ih.failure(CreateNewPackage.this.cx, "no such dependency " + askedFor + " " + refv);
			uow.fatalError(new RuntimeException("no such dependency " + askedFor + " " + refv));
			r.load("dependenciesReady", askedFor + " " + refv);
			return null;
		}

		public Object name() {
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object value(FLEvalContext cx, Object[] args) {
			CodePackageVersion cpv = (CodePackageVersion) args[0];
			// The reference names the found record by its class and id instead of holding the
			// record itself.
			JVMEntityReference er = new JVMEntityReference(cx, cpv.getClass().getName(), cpv.id());
			// Several lookups may complete concurrently, so lock the codepkgvers
			synchronized (codepkgvers) {
				switch (ty) {
				case FLASCKLIB:
					codepkgvers.set("flascklib", er);
					break;
				case MODULE: {
					// The lists are created on first use. versions empties both of them, so a
					// refreshed version does not keep references from an earlier upload.
					if (codepkgvers.get("modules") == null)
						codepkgvers.set("modules", new ArrayList<>());
					((List<Object>)codepkgvers.get("modules")).add(er);
					break;
				}
				case DEPENDENCY: {
					if (codepkgvers.get("dependencies") == null)
						codepkgvers.set("dependencies", new ArrayList<>());
					((List<Object>)codepkgvers.get("dependencies")).add(er);
					break;
				}
				}
			}
			// Only the final successful attach brings the count to zero and fills
			// dependenciesReady with the completed record. For example, with two modules and one
			// dependency the count starts at 4, and the fourth completion loads the slot.
			if (depcount.decrementAndGet() == 0) {
				r.load("dependenciesReady", codepkgvers);
			}
			return null;
		}
	}
	/**
	 * Count of links still outstanding, shared by every AttachDependencyVersion of this operation
	 * and set in resolveDependencies.
	 */
	private final AtomicInteger depcount = new AtomicInteger();

	/**
	 * Set either by the packages handler's value or by createPackage, and read later by
	 * attachJsToCPV, so one of those must run on this instance first.
	 */
	private CodePackage codepkg;

	public CreateNewPackage(ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String name, String version, List<String> modules, List<String> dependencies, IdempotentHandler ih) {
		this.factory = factory;
		this.uow = uow;
		this.ds = ds;
		this.appArena = appArena;
		this.name = name;
		this.version = version;
		this.modules = modules;
		this.dependencies = dependencies;
		this.ih = ih;
		this.cx = (FLEvalContext) uow;
	}

	public DataHandler packages(Relation r) {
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
				try {
					// No package of this name exists yet, so it is created here rather than
					// reused.
					r.logic("createPackage");
				} catch (GLSException ex) {
					uow.fatalError(ex);
				}
				return null;
			}

			@Override
			public Object value(FLEvalContext cx, Object[] args) {
				// An existing package is kept, and the flow moves on to the lookup by name and
				// version.
				codepkg = (CodePackage) args[0];
				ds.secondaryKey(CreateNewPackage.this.cx, new Object[] { appArena.toString(), "packageByNameVersion", Arrays.asList(name, version), versions(r) });
				return null;
			}
			
			public Object name() {
				return null;
			}
		};
	}
	
	public void createPackage(Relation r) {
		logger.info("createPackage called in " + r);
		codepkg = (CodePackage) CodePackage.eval(cx, new Object[] { name, version });
		try {
			// The new package gets a fresh id from the data sequence for this host with the arena
			// qualifier. It is then indexed under packageByName so that later name lookups find
			// it.
			r.create(factory.nextInSequence("data", uow.trait(UOWHost.class).host, "arena").toString(), codepkg);
			ds.putSecondary(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList(name), codepkg, new FailUOWHandler(uow) });
			logger.info("desiring createVersion to be called in " + r);
			// createVersion follows, so a newly created package always gets its first version.
			r.logic("createVersion");
		} catch (GLSException ex) {
			uow.fatalError(ex);
		}
	}

	public DataHandler versions(Relation r) {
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
				try {
					r.logic("createVersion");
				} catch (GLSException ex) {
					uow.fatalError(ex);
				}
				return null;
			}

			@Override
			public Object value(FLEvalContext cx, Object[] args) {
				CodePackageVersion cpv = (CodePackageVersion) args[0];
				// A version that is already stored is reused. Its source, test, assembly,
				// dependency and module lists are emptied and written back before it goes into the
				// slot, so this upload replaces their contents.
				cpv.set("sources", new ArrayList<ContentObject>());
				cpv.set("unitTests", new ArrayList<ContentObject>());
				cpv.set("assemblies", new ArrayList<ContentObject>());
				cpv.set("systemTests", new ArrayList<ContentObject>());
				cpv.set("dependencies", new ArrayList<ContentObject>());
				cpv.set("modules", new ArrayList<ContentObject>());
				r.update(cpv.id(), cpv);
				r.load("codepkgvers", cpv);
				return null;
			}
			
			public Object name() {
				return null;
			}
		};
	}

	public void createVersion(Relation r) throws GLSException {
		logger.info("createVersion called in " + r);
		@SuppressWarnings("unchecked")
		CodePackageVersion codepkgvers = (CodePackageVersion) CodePackageVersion.eval(cx, new Object[] { name, version, new ArrayList() });
		r.load("codepkgvers", codepkgvers);
		logger.info("loaded codepkgvers from " + codepkgvers + " in " + r);
		r.create(factory.nextInSequence("data", uow.trait(UOWHost.class).host, "entity").toString(), codepkgvers);
		ds.putSecondary(cx, new Object[] { appArena.toString(), "packageByNameVersion", Arrays.asList(name, version), codepkgvers, new FailUOWHandler(uow) });
	}

	public void resolveDependencies(Relation r, @Slot("codepkgvers") CodePackageVersion codepkgvers) throws GLSException {
		// The count covers flascklib plus each module and dependency. It is set before any lookup
		// starts, so an early completion counts down from the full total; for example, null
		// modules and two dependencies give 3.
		depcount.set(1 + (modules == null ? 0 : modules.size()) + (dependencies == null ? 0 : dependencies.size()));
		ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList("flascklib"), new FindDependencyVersion(r, codepkgvers, Type.FLASCKLIB, "flascklib") });
		r.background("dependenciesReady");
		// waitForDependencies depends only on dependenciesReady, which the lookup handlers fill
		// either when the last link completes or when one fails.
		r.logic("waitForDependencies");
		if (modules != null && !modules.isEmpty()) {
			for (String m : modules) {
				ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList(m), new FindDependencyVersion(r, codepkgvers, Type.MODULE, m) });
			}
		}
		if (dependencies != null && !dependencies.isEmpty()) {
			for (String d : dependencies) {
				ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList(d), new FindDependencyVersion(r, codepkgvers, Type.DEPENDENCY, d) });
			}
		}
	}

	/**
	 * The body does nothing with the value; the method's role is to depend on the
	 * dependenciesReady slot.
	 */
	public void waitForDependencies(@Slot("dependenciesReady") Object ready) {
	}

	public void attachJsToCPV(Relation r, @Slot("codepkgvers") CodePackageVersion cpv, @Slot("livejs") List<ContentObject> livejs, @Slot("testjs") List<ContentObject> testjs) {
		cpv.set("livejs", livejs);
		cpv.set("testjs", testjs);
		// Recording this version as the package's latestVersion is what lets FindDependencyVersion
		// resolve this package by name in later uploads.
		codepkg.set("latestVersion", version);
		r.update(codepkg.id(), codepkg);
	}
	
	public void reply(Relation r) {
		ih.success(cx);
	}
}
