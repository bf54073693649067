/*
 * Declares the one factory method that opens each new unit of work.
 */
package org.rallavan.tdastore;

import org.rallavan.tdastore.gls.UnitOfWork;

public interface TxManager {
	UnitOfWork newUnit();
}
