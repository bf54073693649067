/*
 * Attaches one named file to an existing package version and hands the new content object to a
 * FileProvider. handleCode supplies the callback for the lookup of the package version record.
 * When that record is found, value binds it to the "codepkgvers" slot and queues the "update"
 * logic. update creates the content object, binds it to the "co" slot, and appends it to the list
 * field chosen by kind. After commit, reply uploads through the provider and reports success; on
 * rollback, error reports failure.
 */
package org.rallavan.services.uploader;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.FileProvider;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.jvm.LoggingIdempotentHandler;

public class ProvideFile implements RelationHandler {
	private final ContentStorage cs;
	private final UnitOfWork uow;
	private final String packageName;
	private final String version;
	private final String kind;
	private final String fileName;
	private final FileProvider fp;
	private final FLEvalContext cx;

	public ProvideFile(ContentStorage cs, ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String pkg, String version, String kind, String fileName, FileProvider fp) {
		this.cs = cs;
		this.uow = uow;
		this.packageName = pkg;
		this.version = version;
		this.kind = kind;
		this.fileName = fileName;
		this.fp = fp;
		// The same unit of work is kept as an FLEvalContext, so the passed UnitOfWork must also
		// implement FLEvalContext or this cast throws ClassCastException.
		this.cx = (FLEvalContext) uow;
	}

	/**
	 * The returned DataHandler is given to the "packageByNameVersion" secondary-key lookup, and
	 * the relation r it closes over is where later steps are queued.
	 */
	public DataHandler handleCode(Relation r) {
		return new DataHandler() {
			
			@Override
			public void success(EvalContext cx) {
			}
			
			@Override
			public void failure(EvalContext cx, Object error) {
				// Expects the error to be a String message; it becomes a fatal error on the unit
				// of work.
				uow.fatalError(new RuntimeException((String)error));
			}
			
			@Override
			public Object missing(FLEvalContext cx, Object[] args) {
				// No record matched the key, so for package "app" at version "2.1" the message
				// reads "There is no package app:2.1".
				uow.fatalError(new RuntimeException("There is no package " + packageName + ":" + version));
				return null;
			}
			
			@Override
			public Object value(FLEvalContext cx, Object[] args) {
				try {
					// args[0] is the found record; binding it to the "codepkgvers" slot is what
					// lets update receive it through its @Slot parameter.
					r.load("codepkgvers", args[0]);
					r.logic("update");
				} catch (Throwable t) {
					// Any throwable from binding or queuing is turned into a fatal error rather
					// than escaping the callback.
					uow.fatalError(t);
				}
				return null;
			}
			
			public Object name() {
				return null;
			}
		};
	}
	
	public void update(Relation r, @Slot("codepkgvers") CodePackageVersion codepkgvers) {
		// The content object is bound to the "co" slot, which is how reply gets it after commit.
		ContentObject co = cs.newObject(cx , fileName, "text/plain");
		r.load("co", co);
		// Only these four kinds are accepted, and each names a list field on the version record.
		// The first "sources" file creates the list, and later ones append in arrival order.
		switch (kind) {
		case "sources":
		case "unitTests":
		case "assemblies":
		case "systemTests": {
			if (codepkgvers.get(kind) == null)
				codepkgvers.set(kind, new ArrayList<ContentObject>());
			((List<ContentObject>)codepkgvers.get(kind)).add(co);
			// Writing the record back under its own id makes the appended entry part of the
			// transaction.
			r.update(codepkgvers.id(), codepkgvers);
			break;
		}
		default:
			// By this point the content object is already bound to "co", but the fatal error stops
			// the file from being recorded.
			uow.fatalError(new RuntimeException("cannot handle kind: " + kind));
		}
	}
	
	public void reply(@Slot("co") ContentObject co) {
		// The provider receives the content object with a logging idempotent handler, and success
		// is signalled only after the upload call returns.
		this.fp.uploadTo(cx, new Object[] { co, new LoggingIdempotentHandler() });
		this.fp.success(cx);
	}

	public void error(TxError error) {
		// A null error is reported to the provider as "unknown error".
		String msg = "unknown error"; 
		if (error != null)
			msg = error.toString();
		this.fp.failure(cx, msg);
	}

}
