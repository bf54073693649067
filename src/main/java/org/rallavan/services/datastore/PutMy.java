/*
 * A RelationHandler that saves the user's entity of one type and upserts a MyRecord pointing at it
 * under a per-user, per-type "my" id. createIfNew queues these writes on the relation, and
 * sendSuccessAndNotify tells the handler of success. Both use the unit of work as the evaluation
 * context.
 */
package org.rallavan.services.datastore;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.builtin.TypeOf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.MyRecord;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/** Stores the user's own object of a type, and the "my" record that points to it; subscribers hear of both on commit. */
public class PutMy implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final ZiIdFactory factory;
	private final UnitOfWork uow;
	private final ZiId user;
	private final FieldsContainerWrapper entity;
	private final TypeOf ty;
	private final String id;
	private final IdempotentHandler handler;

	public PutMy(TDAStorage storage, RallavanUOW zx, ZiIdFactory factory, UnitOfWork uow, ZiId user, FieldsContainerWrapper entity, TypeOf ty, String id, IdempotentHandler handler) {
		this.factory = factory;
		this.uow = uow;
		this.user = user;
		this.entity = entity;
		this.ty = ty;
		this.id = id;
		this.handler = handler;
	}

	public void createIfNew(Relation r) {
		// Reads the host from the unit's UOWHost trait, so that trait must be set before this
		// runs.
		String host = uow.trait(UOWHost.class).host;
		String eid = id;
		// With no id, a fresh id is drawn from the data/entity sequence and the entity is created;
		// otherwise the given id is updated.
		if (eid == null) {
			eid = factory.nextInSequence("data", host, "entity").toString();
			r.create(eid, entity);
		} else
			r.update(eid, entity);
		// The user must be a ZiIdURI. Its path loses "/identity/", so a path /identity/42 with
		// type Note gives simple("my", host, "Note", "42").
		ZiId my = factory.simple("my", host, ty.typeName(), ((ZiIdURI) user).unique().replace("/identity/", ""));
		logger.info("my " + ty.typeName() + " for " + user + " is " + eid);
		// upsert creates the pointer the first time and replaces it afterwards, always naming eid.
		r.upsert(my.toString(), MyRecord.eval((FLEvalContext) uow, new Object[] { eid }));
	}

	public void sendSuccessAndNotify() {
		handler.success((FLEvalContext) uow);
	}
}
