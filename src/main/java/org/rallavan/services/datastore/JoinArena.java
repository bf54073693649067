/*
 * Relation handler that makes an identity a member of an arena through a new persona. joinArena
 * checks the arena in the "arena" slot and the named bench, raising a fatal error on the unit of
 * work if either is absent. Otherwise it stores the persona under a freshly allocated id and links
 * identity, bench and persona together. The response methods pass the transaction outcome to the
 * IdempotentHandler.
 */
package org.rallavan.services.datastore;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.IdentityOnBench;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class JoinArena implements RelationHandler {
	public final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final ZiIdFactory factory;
	private final String bench;
	private final ZiId identity;
	private final FieldsContainerWrapper persona;
	private final IdempotentHandler handler;

	public JoinArena(FLEvalContext cx, UnitOfWork uow, ZiIdFactory factory, String bench, ZiId identity, FieldsContainerWrapper persona, IdempotentHandler handler) {
		this.cx = cx;
		this.uow = uow;
		this.factory = factory;
		this.bench = bench;
		this.identity = identity;
		this.persona = persona;
		this.handler = handler;
	}

	public void joinArena(Relation r, @Slot("arena") Arena arena) {
		if (arena == null) {
			uow.fatalError(new RuntimeException("the arena was not found"));
			return;
		}
		Bench b = arena.bench(bench);
		if (b == null) {
			// The message includes the arena id, so the error shows which arena lacked the bench.
			uow.fatalError(new RuntimeException("there is no bench " + bench + " in " + arena.ziid()));
			return;
		}
		// Persona ids come from the "persona" sequence under "rallavan" for this unit of work's
		// host; entity and arena ids elsewhere use "data" instead.
		ZiId pid = factory.nextInSequence("rallavan", uow.trait(UOWHost.class).host, "persona");
		r.create(pid.toString(), persona);
		// The link ties three ids together: the joining identity, the bench and the new persona.
		r.link(new IdentityOnBench(identity, b.ziid(), pid));
	}

	public void sendHappyResponse() {
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}

}
