/*
 * Adapts a Responder to java.io.Writer, sending each written chunk on as a string with no
 * completion callback.
 */
package org.rallavan.server.tda.writers;

import java.io.Writer;

import org.rallavan.servlet.tda.Responder;

/** A Writer whose text goes to the response. */
public class BackwardsCompatibleBlockingWriter extends Writer {
	private final Responder resp;

	public BackwardsCompatibleBlockingWriter(Responder resp) {
		this.resp = resp;
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		resp.write(new String(cbuf, off, len), null);
	}

	/**
	 * flush and close do nothing; the response is sent only when Responder.done() is called.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
