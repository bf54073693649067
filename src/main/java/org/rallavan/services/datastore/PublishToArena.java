/*
 * Relation handler that places an existing entity on one or more benches of an arena.
 * publishToArena takes the entity and arena from their slots and raises a fatal error on the unit
 * of work if either is missing. It then requests one EntityOnBench link per named bench. The
 * response methods report the transaction outcome to the IdempotentHandler.
 */
package org.rallavan.services.datastore;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class PublishToArena implements RelationHandler {
	public final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final List<String> benches;
	private final IdempotentHandler handler;

	public PublishToArena(FLEvalContext cx, UnitOfWork uow, List<String> benches, IdempotentHandler handler) {
		this.cx = cx;
		this.uow = uow;
		this.benches = benches;
		this.handler = handler;
	}

	public void publishToArena(Relation r, @Slot("thing") FieldsContainerWrapper thing, @Slot("arena") Arena arena) {
		if (thing == null) {
			uow.fatalError(new RuntimeException("the entity was not found"));
			return;
		}
		if (arena == null) {
			uow.fatalError(new RuntimeException("the arena was not found"));
			return;
		}
		// The entity id is parsed from its string form once and reused for every link; an empty
		// bench list requests no links.
		ZiIdURI eid = ZiIdURI.fromString(thing.id());
		for (String s : benches) {
			Bench b = arena.bench(s);
			// An unknown bench name stops the loop with a fatal error, after links for earlier
			// names in the list have already been requested on r.
			if (b == null) {
				uow.fatalError(new RuntimeException("there is no bench " + s + " in " + arena.ziid()));
				return;
			}
			logger.info("Adding link action from " + b.ziid() + " to " + eid);
			r.link(new EntityOnBench(b, eid));
		}
	}

	public void sendHappyResponse() {
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}

}
