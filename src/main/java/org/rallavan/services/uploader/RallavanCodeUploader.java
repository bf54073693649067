/*
 * Implements the Uploader service and registers itself with the broker when constructed. Each
 * entry method unpacks positional arguments from the Object[] array and builds a relation handler
 * bound to the caller's unit of work. It then starts a secondary-key lookup of the package in the
 * host's "apps" arena, whose callback feeds the handler. Next it names the slots to load in the
 * background, the logic steps and the commit or rollback callbacks, and finally calls makeReady.
 * The methods return null, so results reach callers only through the handler objects, and any
 * exception is rethrown wrapped.
 */
package org.rallavan.services.uploader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.FileProvider;
import org.rallavan.Uploader;
import org.rallavan.common.UOWHost;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.exceptions.WrappedException;

public class RallavanCodeUploader implements Uploader {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final DataStore ds;
	private final TDAStorage storage;
	private final ContentStorage cs;
	private final TxManager txmgr;
	private final ZiIdFactory factory;
	private final ClassLoader classLoader;

	public RallavanCodeUploader(@Param("datastore") DataStore ds, @Param("storage") TDAStorage tdastorage, @Param("contentStore") ContentStorage cs, @Param("broker") ZiwshBroker broker, @Param("executor") Executor exec, @Param("txmanager") TxManager txmgr, @Param("factory") ZiIdFactory factory) {
		this.ds = ds;
		this.storage = tdastorage;
		this.cs = cs;
		this.txmgr = txmgr;
		this.factory = factory;
		// The broker's class loader is kept for deploy, which casts it to RallavanClassLoader.
		this.classLoader = broker.getClassLoader();
		broker.register(Uploader.class, this);
	}
	
	/**
	 * Calling name always throws.
	 */
	public Object name() {
		throw new NotImplementedException();
	}
	
	/**
	 * args holds, in order: name, version, module list, dependency list and idempotent handler.
	 */
	public Object newPackage(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String name = (String) args[0];
		String version = (String) args[1];
		List<String> modules = (List<String>) args[2];
		List<String> dependencies = (List<String>) args[3];
		IdempotentHandler ih = (IdempotentHandler) args[4];
		try {
			// Built from "data", the unit of work's host, "arena" and "apps", so every method here
			// looks packages up in the same arena for a given host.
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			CreateNewPackage cnp = new CreateNewPackage(factory, uow, ds, appArena, name, version, modules, dependencies, ih);
			Relation r = uow.relation(cnp);
			// The lookup key is the name alone, and the handler's packages callback receives the
			// result.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList(name), cnp.packages(r) });
			// Only a commit callback is registered here; unlike webzips, provideFile and deploy,
			// no "error" step is set for rollback.
			r.background("codepkgvers");
			r.logic("resolveDependencies");
			r.whenCommitted("reply");
			r.makeReady();
			return null;
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	/**
	 * args holds package name, version, list of web zip content objects and idempotent handler.
	 */
	public Object webzips(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String pkg = (String) args[0];
		String version = (String) args[1];
		List<ContentObject> cos = (List<ContentObject>)args[2];
		IdempotentHandler ih = (IdempotentHandler) args[3];
		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			AttachWebZip awz = new AttachWebZip(cs, factory, uow, ds, appArena, pkg, version, cos, ih);
			Relation r = uow.relation(awz);
			// Keyed by both name and version, for example ["app", "2.1"], so only that exact
			// version record reaches doWork.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByNameVersion", Arrays.asList(pkg, version), awz.doWork(r) });
			r.whenCommitted("reply");
			r.whenRolledBack("error");
			r.makeReady();
			return null;
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
	
	/**
	 * args holds package, version, kind, file name and the FileProvider; ProvideFile's reply and
	 * error report back to that provider.
	 */
	public Object provideFile(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String pkg = (String) args[0];
		String version = (String) args[1];
		String kind = (String) args[2];
		String fileName = (String) args[3];
		FileProvider fp = (FileProvider) args[4];
		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			ProvideFile pf = new ProvideFile(cs, factory, uow, ds, appArena, pkg, version, kind, fileName, fp);
			Relation r = uow.relation(pf);
			// handleCode's DataHandler loads the found record and queues ProvideFile's "update"
			// step.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByNameVersion", Arrays.asList(pkg, version), pf.handleCode(r) });
			r.whenCommitted("reply");
			r.whenRolledBack("error");
			r.makeReady();
			return null;
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
	
	public Object deploy(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		// Deploy compiles the package, so the unit of work gets a 30-second wait time before the
		// lookups start.
		uow.setWaitTime(30, TimeUnit.SECONDS);
		String pkg = (String) args[0];
		String version = (String) args[1];
		IdempotentHandler ih = (IdempotentHandler) args[2];
		try {
			logger.info("retrieving pkg " + pkg + ":" + version);
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			DeployPackage dp = new DeployPackage(storage, txmgr, cs, factory, uow, ds, appArena, pkg, version, ih, (RallavanClassLoader) classLoader);
			Relation r = uow.relation(dp);
			// Two lookups feed the same handler, one by name only and one by name and version.
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList(pkg), dp.rememberPackage(r) });
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByNameVersion", Arrays.asList(pkg, version), dp.compileIt(r) });
			// These four slots are loaded in the background before the "invokeCompiler" step is
			// named.
			r.background("codepkg");
			r.background("codepkgvers");
			r.background("modules");
			r.background("dependencies");
			r.logic("invokeCompiler");
			r.whenCommitted("reply");
			r.whenRolledBack("error");
			r.makeReady();
			return null;
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	/**
	 * The package name is fixed, so args starts with the version: version, live JS list, test JS
	 * list and handler.
	 */
	public Object provideFlasckLib(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String name = "flascklib";
		String version = (String) args[0];
		List<ContentObject> livejs = (List<ContentObject>)args[1];
		List<ContentObject> testjs = (List<ContentObject>)args[2];
		IdempotentHandler ih = (IdempotentHandler) args[3];
		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			// Modules and dependencies are passed as null; the JS lists go in through the "livejs"
			// and "testjs" slots for the "attachJsToCPV" step.
			CreateNewPackage cnp = new CreateNewPackage(factory, uow, ds, appArena, name, version, null, null, ih);
			Relation r = uow.relation(cnp);
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList(name), cnp.packages(r) });
			r.load("livejs", livejs);
			r.load("testjs", testjs);
			r.background("codepkgvers");
			r.logic("attachJsToCPV");
			r.whenCommitted("reply");
			r.makeReady();
			return null;
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
	
	/**
	 * Same steps as provideFlasckLib, except the package name comes from args[0], which shifts the
	 * other arguments by one.
	 */
	public Object provideModuleLib(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		String name = (String) args[0];
		String version = (String) args[1];
		List<ContentObject> livejs = (List<ContentObject>)args[2];
		List<ContentObject> testjs = (List<ContentObject>)args[3];
		IdempotentHandler ih = (IdempotentHandler) args[4];
		try {
			ZiId appArena = factory.simple("data", uow.trait(UOWHost.class).host, "arena", "apps");
			CreateNewPackage cnp = new CreateNewPackage(factory, uow, ds, appArena, name, version, null, null, ih);
			Relation r = uow.relation(cnp);
			ds.secondaryKey(cx, new Object[] { appArena.toString(), "packageByName", Arrays.asList(name), cnp.packages(r) });
			r.load("livejs", livejs);
			r.load("testjs", testjs);
			r.background("codepkgvers");
			r.logic("attachJsToCPV");
			r.whenCommitted("reply");
			r.makeReady();
			return null;
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
