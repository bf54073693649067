/*
 * Relation handler that resolves a "my" record, which points to another stored object, and
 * subscribes the DataHandler to both. checkIfMissing reports missing when the "currentMy" slot is
 * empty. Otherwise it loads the target id, fetches the target and schedules
 * subscribeToActualThing, which reports the target's value or missing. Each step subscribes the
 * handler: first to the record id, then to the target id.
 */
package org.rallavan.services.datastore;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.MyRecord;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;

public class FetchMy implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final UnitOfWork uow;
	private final ZiId simple;
	private final DataHandler handler;
	private final FLEvalContext cx;

	public FetchMy(UnitOfWork uow, ZiId simple, DataHandler handler) {
		this.uow = uow;
		// The unit of work doubles as the evaluation context; the cast throws if it does not
		// implement FLEvalContext.
		this.cx = (FLEvalContext) uow;
		this.simple = simple;
		this.handler = handler;
	}

	public void checkIfMissing(Relation r, @Slot("currentMy") MyRecord my) {
		if (my == null) {
			logger.info("ZDS.my() could not find " + simple);
			handler.missing(cx, new Object[] { new FailUOWHandler(uow) });
			handler.success(cx);
		} else {
			String pointsTo = (String) my._field_pointsTo(cx, new Object[0]);
			logger.info("pointsTo = " + pointsTo);
			try {
				// pointsTo is loaded into a slot of its own so subscribeToActualThing can read the
				// id alongside the fetched object.
				r.load("pointsTo", pointsTo);
				r.get("pointedTo", pointsTo);
				r.logic("subscribeToActualThing");
			} catch (Throwable t) {
				uow.fatalError(t);
			}
		}
		// Runs on both branches, so the handler is subscribed to the my record even when it is
		// missing or a fatal error was raised.
		r.subscribe(simple.toString(), handler);
	}

	public void subscribeToActualThing(Relation r, @Slot("pointsTo") String pointsTo, @Slot("pointedTo") Object obj) {
		if (obj == null) {
			logger.info("ZDS.my() could not find referenced " + pointsTo);
			handler.missing(cx, new Object[] { new FailUOWHandler(uow) });
			handler.success(cx);
		} else {
			handler.value(cx, new Object[] {obj, new FailUOWHandler(uow)});
			handler.success(cx);
		}
		r.subscribe(pointsTo, handler);
	}

}
