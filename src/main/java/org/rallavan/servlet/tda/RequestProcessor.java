/*
 * Handles a request by writing to a Responder; getTxManager defaults to null.
 */
package org.rallavan.servlet.tda;

import org.rallavan.tdastore.TxManager;

public interface RequestProcessor {
	void process(Responder resp) throws Exception;

	default TxManager getTxManager() {
		return null;
	}
}
