/*
 * Relation handler that creates a child arena on a named bench of a parent arena. nextStep checks
 * the parent from the "parent" slot and its bench, raising a fatal error on the unit of work if
 * either is absent. Otherwise it creates a projected JVMArena under a freshly allocated id, links
 * it to the bench and copies the prototype's fields into it. The response methods report to the
 * DataHandler.
 */
package org.rallavan.services.datastore;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.DataHandler;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;

public class CreateAnArena implements RelationHandler {
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final ZiIdFactory factory;
	private final String onbench;
	private final JVMFieldsContainerWrapper proto;
	private final DataHandler handler;
	/**
	 * Set in nextStep and read by the copy lambda at its end; stays null if nextStep returns at
	 * either check.
	 */
	private JVMArena created;

	public CreateAnArena(FLEvalContext cx, UnitOfWork uow, ZiIdFactory factory, String onbench, JVMFieldsContainerWrapper proto, DataHandler handler) {
		this.cx = cx;
		this.uow = uow;
		this.factory = factory;
		this.onbench = onbench;
		this.proto = proto;
		this.handler = handler;
	}

	public void nextStep(Relation r, @Slot("parent") Arena parent) {
		if (parent == null) {
			uow.fatalError(new RuntimeException("the parent arena was not found"));
			return;
		}
		Bench bench = parent.bench(onbench);
		if (bench == null) {
			uow.fatalError(new RuntimeException("there is no bench " + onbench));
			return;
		}
		
		// Create based on prototype, then copy across its fields
		created = JVMArena.projected(cx, proto.getClass().getName());
		ZiId id = factory.nextInSequence("data", uow.trait(UOWHost.class).host, "arena");

		r.create(id.toString(), created);
		// _id is written into the prototype before the field copy below. As a result the created
		// arena receives _id too, and the prototype later sent in sendHappyResponse carries the
		// new id.
		proto.set("_id", id.toString());
		
		r.link(new EntityOnBench(bench, id));
		proto.all((x, y) -> created.set(x, y));
	}

	public void sendHappyResponse() {
		// The prototype, now holding _id, is sent as the value before success is signalled.
		handler.value(cx, new Object[] { proto, new FailUOWHandler(uow)});
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}

}
