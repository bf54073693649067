package org.rallavan.ziwsh.jvm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/** A handler for replies that nobody waits on: it logs them. */
public class LoggingIdempotentHandler implements IdempotentHandler {
	private static final Logger logger = LoggerFactory.getLogger("Rallavan");

	@Override
	public void success(EvalContext cx) {
		logger.info("success reported");
	}

	@Override
	public void failure(EvalContext cx, Object error) {
		logger.error("failure reported: " + error);
	}
}
