/*
 * Relation handler that stores a new entity owned by a user inside that user's personal arena.
 * getPersonalArena reads the arena id from the user in the "user" slot, has the relation fetch it
 * into the "arena" slot and schedules attachArena. attachArena stamps security fields on the
 * entity, allocates an entity id, creates the entity and links it to the arena's "me" bench.
 * sendReply then hands the entity to the EntityCreated handler.
 */
package org.rallavan.services.datastore;

import java.util.Map;
import java.util.TreeMap;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.EntityCreated;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;

public class AttachPersonalArena implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final ZiIdFactory factory;
	private final FieldsContainerWrapper entity;
	private final EntityCreated handler;
	private final UnitOfWork uow;

	public AttachPersonalArena(ZiIdFactory factory, UnitOfWork uow, RallavanUOW zx, FieldsContainerWrapper entity, EntityCreated handler) {
		this.factory = factory;
		this.uow = uow;
		this.entity = entity;
		this.handler = handler;
	}

	public void getPersonalArena(Relation r, @Slot("user") Identity user) throws GLSException {
		ZiId pa = user.getPersonalArena();
		r.get("arena", pa.toString());
		r.logic("attachArena");
	}

	public void attachArena(Relation r, @Slot("user") Identity user, @Slot("arena") Arena personalArena) throws GLSException {
		// TreeMap keeps the two keys sorted. ownedBy holds the user id as a string, while
		// securedBy holds the arena's ZiId object itself.
		Map<String, Object> sec = new TreeMap<>();
		sec.put("ownedBy", user.ziid().toString());
		sec.put("securedBy", personalArena.ziid());
		entity.set("_security", sec);
		// Allocates the next id in the "entity" sequence for this unit of work's host, read from
		// its UOWHost trait.
		ZiId entityID = factory.nextInSequence("data", uow.trait(UOWHost.class).host, "entity");
		logger.info("creating new entity " + entityID + " in attachPersonalArena");
		r.load("entityID", entityID.toString());
		r.create(entityID.toString(), entity);
		// Linking after create places the newly created entity on the personal arena's "me" bench.
		r.link(new EntityOnBench(personalArena.bench("me"), entityID));
	}

	public void sendReply() {
		// The unit of work is cast to serve as the evaluation context. A FailUOWHandler bound to
		// the same unit of work is passed alongside the entity.
		handler.created((FLEvalContext)uow, new Object[] { entity, new FailUOWHandler(uow)});
	}

}
