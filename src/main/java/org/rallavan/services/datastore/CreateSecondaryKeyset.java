/*
 * Relation handler that creates a secondary-key catalogue on an arena. checkNotPresent fails the
 * IdempotentHandler directly when the arena is missing or a catalogue already exists. Otherwise it
 * creates a JVMSecondaryKey over the given field names under cid and asks for respond to run once
 * the transaction commits.
 */
package org.rallavan.services.datastore;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.SecondaryKey;
import org.rallavan.core.fl.JVMSecondaryKey;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class CreateSecondaryKeyset implements RelationHandler {
	private final FLEvalContext cx;
	private final String aid;
	private final String cid;
	private List<String> fields;
	private final IdempotentHandler ih;

	public CreateSecondaryKeyset(FLEvalContext cx, String aid, String cid, List<String> fields, IdempotentHandler ih) {
		this.cx = cx;
		this.aid = aid;
		this.cid = cid;
		this.fields = fields;
		this.ih = ih;
	}

	/**
	 * Failures here go to ih rather than to the unit of work; returning before create means no
	 * catalogue is written.
	 */
	public void checkNotPresent(Relation r, @Slot("arena") Arena arena, @Slot("catalogue") SecondaryKey catalogue) throws GLSException {
		if (arena == null) {
			ih.failure(cx, "there is no arena " + aid);
			return;
		}
		if (catalogue != null) {
			ih.failure(cx, "secondary key already exists on arena");
			return;
		}
		JVMSecondaryKey key = new JVMSecondaryKey(cx, fields);
		r.create(cid, key);
		// Success is deferred to commit, so the caller is told of success only after the key is
		// stored.
		r.whenCommitted("respond");
	}
	
	public void respond() {
		ih.success(cx);
	}
}
