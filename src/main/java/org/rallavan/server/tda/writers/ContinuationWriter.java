package org.rallavan.server.tda.writers;

import org.rallavan.servlet.tda.Responder;

/** A Writer for a logic method that goes on writing the response it was given. */
public class ContinuationWriter extends BackwardsCompatibleBlockingWriter {
	public ContinuationWriter(Responder resp) {
		super(resp);
	}
}
