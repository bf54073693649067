/*
 * Relation handler that adds a named bench to an arena inside a unit of work. createBenchInArena
 * receives the arena loaded into the "arena" slot. It rejects a missing arena, or a bench name
 * already present, by raising a fatal error on the unit of work. Otherwise it builds a JVMBench
 * whose id derives from the arena id and writes the arena back. The two response methods report
 * the transaction outcome to the caller's IdempotentHandler.
 */
package org.rallavan.services.datastore;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.fl.JVMBench;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class AddBenchToArena implements RelationHandler {
	private final FLEvalContext cx;
	private final UnitOfWork uow;
	private final String bench;
	private final List<Object> perms;
	private final IdempotentHandler handler;

	public AddBenchToArena(FLEvalContext cx, UnitOfWork uow, String bench, List<Object> perms, IdempotentHandler handler) {
		this.cx = cx;
		this.uow = uow;
		this.bench = bench;
		this.perms = perms;
		this.handler = handler;
	}

	public void createBenchInArena(Relation r, @Slot("arena") Arena arena) {
		if (arena == null) {
			uow.fatalError(new RuntimeException("the arena was not found"));
			return;
		}
		Bench curr = arena.bench(bench);
		if (curr != null) {
			uow.fatalError(new RuntimeException("there is already a bench " + bench));
			return;
		}
		ZiIdURI aid = (ZiIdURI) arena.ziid();
		// The bench id is derived from the arena id: makeType switches the type part to "bench"
		// and append adds the bench name.
		ZiId bid = aid.makeType("bench").append(bench);
		Bench newBench = new JVMBench(cx, bid, bench);
		arena.addBench(newBench);
		
		// The arena is rewritten under its own id string so the bench just added is stored with
		// it.
		r.update(aid.toString(), arena);
	}

	public void sendHappyResponse() {
		handler.success(cx);
	}

	public void sendFailureResponse(TxError err) {
		handler.failure(cx, err.toString());
	}

}
