package org.rallavan.tdastore.support;

import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.UnitOfWork;

/** A TxManager that remembers the unit each thread works in. */
public interface ThreadAwareTxManager extends TxManager {
	void currentThreadUOW(UnitOfWork uow);
}
