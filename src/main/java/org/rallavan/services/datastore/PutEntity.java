/*
 * Relation handler that replaces an existing entity. nextStep requires a record in the "current"
 * slot and raises a fatal error on the unit of work when it is absent, so this handler does not
 * create a missing record. Otherwise it writes the new entity under eid. The response methods
 * report the outcome to the IdempotentHandler.
 */
package org.rallavan.services.datastore;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class PutEntity implements RelationHandler {
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final String eid;
	private final FieldsContainerWrapper entity;
	private final IdempotentHandler handler;

	public PutEntity(FLEvalContext cx, UnitOfWork uow, String eid, FieldsContainerWrapper e, IdempotentHandler ih) {
		this.cx = cx;
		this.uow = uow;
		this.eid = eid;
		this.entity = e;
		this.handler = ih;
	}

	public void nextStep(Relation r, @Slot("current") Object current) {
		if (current == null) {
			uow.fatalError(new RuntimeException("Record " + eid + " was not found to be updated"));
			return;
		}
		// Only the presence of current is checked; its contents are not compared with the new
		// entity.
		r.update(eid, entity);
	}

	public void sendHappyResponse() {
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}

}
