/*
 * Serves subscription requests: once the item slot is fetched, the handler is registered with
 * storage for later changes and is sent the current item at once, if it exists. Items are
 * translated first: a wrapper naming a projection class is replaced by a new instance of that
 * class, carrying only the original id.
 */
package org.rallavan.services.datastore;

import java.lang.reflect.InvocationTargetException;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;

public class SubscribeTo implements RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final TDAStorage storage;
	private final UnitOfWork uow;
	private final String simple;
	private final DataHandler handler;

	public SubscribeTo(TDAStorage storage, UnitOfWork uow, String simple, DataHandler handler) {
		this.storage = storage;
		this.uow = uow;
		this.simple = simple;
		this.handler = handler;
	}

	/**
	 * The subscription is registered before any value is sent, even when item is null. A null item
	 * just means no immediate value. Errors while translating or delivering are logged and
	 * swallowed, so the subscription stays in place.
	 */
	public void returnAndSubscribe(Relation r, @Slot("item") Object item) {
		storage.subscribe(uow, simple, handler);
		try {
			FLEvalContext cx = (FLEvalContext) uow;
			if (item != null) {
				handler.value(cx, new Object[] { translate(cx, item), new FailUOWHandler(uow) } );
			}
		} catch (Exception ex) {
			logger.error("failed to send subscription value", ex);
		}
	}

	private Object translate(FLEvalContext cx, Object item) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if (item instanceof FieldsContainerWrapper) {
			FieldsContainerWrapper fcw = (FieldsContainerWrapper) item;
			String clz = (String) fcw.get("_projection");
			if (clz != null) {
				// Loaded through the context's class loader without initializing it; the class
				// needs a constructor taking FLEvalContext.
				Class<?> ac = Class.forName(clz, false, cx.getLoader());
				FieldsContainerWrapper ret = (FieldsContainerWrapper) ac.getConstructor(FLEvalContext.class).newInstance(cx);
				// Only the id is copied; all other fields of the stored item are dropped.
				ret.set("_id", fcw.id());
				return ret;
			}
		}
		return item;
	}
}
