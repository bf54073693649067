/*
 * Adapts a ContentStorage backend to the ContentStore interface. The constructor registers the
 * instance with the broker under ContentStore. Each request method unpacks a positional argument
 * array, asks the storage for a ContentObject and hands it to the caller's ContentProvider along
 * with a LoggingIdempotentHandler.
 */
package org.rallavan.services.contentstore;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ContentProvider;
import org.rallavan.ContentStore;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.LoggingIdempotentHandler;

public class RallavanContentStore implements ContentStore {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private ContentStorage cs;

	/**
	 * cs is assigned before register, so any call the broker routes to this instance already finds
	 * storage in place.
	 */
	public RallavanContentStore(@Param("broker") ZiwshBroker broker, @Param("contentStore") ContentStorage cs) {
		this.cs = cs;
		broker.register(ContentStore.class, this);
	}

	@Override
	public Object name() {
		return null;
	}

	@Override
	public Object newObject(FLEvalContext cx, Object[] args) {
		// args is positional: [0] name, [1] content type, [2] the ContentProvider that receives
		// the result. A shorter array throws ArrayIndexOutOfBoundsException, and a wrong element
		// type throws ClassCastException.
		String name = (String) args[0];
		String contentType = (String) args[1];
		logger.info("creating new content object " + name + "/" + contentType);
		ContentProvider cp = (ContentProvider) args[2];
		ContentObject co = cs.newObject(cx, name, contentType);
		// The result travels back through the provider callback, not the return value.
		cp.provide(cx, new Object[] {co, new LoggingIdempotentHandler()});
		return null;
	}

	@Override
	public Object objectPath(FLEvalContext cx, Object[] args) {
		String path = (String) args[0];
		String contentType = (String) args[1];
		logger.info("creating new content object " + path + "/" + contentType);
		ContentProvider cp = (ContentProvider) args[2];
		// Same argument layout and callback flow as newObject; only the storage call differs,
		// taking a path instead of a name.
		ContentObject co = cs.objectPath(cx, path, contentType);
		cp.provide(cx, new Object[] {co, new LoggingIdempotentHandler()});
		return null;
	}

}
