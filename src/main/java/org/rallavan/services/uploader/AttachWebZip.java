/*
 * Records a list of web zip content objects on an existing code package version. doWork supplies
 * the handler for the lookup of that version. When the version is found, the handler loads it into
 * the codepkgvers slot and asks for the attach step, which stores the list under webzips and
 * writes the record back through the relation. A missing version or any failure while loading
 * aborts the unit of work. reply and error report the outcome to the idempotent handler.
 */
package org.rallavan.services.uploader;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.CodePackageVersion;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class AttachWebZip implements RelationHandler {
	private final UnitOfWork uow;
	private String packageName;
	private String version;
	private List<ContentObject> cos;
	private IdempotentHandler ih;
	private FLEvalContext cx;

	public AttachWebZip(ContentStorage cs, ZiIdFactory factory, UnitOfWork uow, DataStore ds, ZiId appArena, String packageName, String version, List<ContentObject> cos, IdempotentHandler ih) {
		this.uow = uow;
		this.packageName = packageName;
		this.version = version;
		this.cos = cos;
		this.ih = ih;
		// The unit of work also serves as the evaluation context for replies, so this cast fails
		// at construction if it is not one.
		this.cx = (FLEvalContext) uow;
	}

	public DataHandler doWork(Relation r) {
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
					// args[0] is the version record the lookup found, and attach receives it from
					// this slot.
					r.load("codepkgvers", args[0]);
					r.logic("attach");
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

	public void attach(Relation r, @Slot("codepkgvers") CodePackageVersion codepkgvers) {
		// Replaces any earlier webzips list outright, and COPackageSources.webs reads this field
		// back.
		codepkgvers.set("webzips", cos);
		r.update(codepkgvers.id(), codepkgvers);
	}

	public void reply() {
		ih.success(cx);
	}

	public void error(TxError error) {
		String msg = "unknown error";
		// A null error still produces a failure reply, with the text "unknown error".
		if (error != null)
			msg = error.toString();
		ih.failure(cx, msg);
	}
}
