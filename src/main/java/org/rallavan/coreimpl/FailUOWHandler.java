/*
 * Turns a failed idempotent action into a fatal error on the unit of work it was built with; a
 * successful action does nothing.
 */
package org.rallavan.coreimpl;

import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

public class FailUOWHandler implements IdempotentHandler {
	private final UnitOfWork uow;

	public FailUOWHandler(UnitOfWork uow) {
		this.uow = uow;
	}
	
	@Override
	public void success(EvalContext cx) {
	}

	@Override
	public void failure(EvalContext cx, Object error) {
		// The error is cast to String, so the failure value must be a message string or null; any
		// other type raises ClassCastException here.
		uow.fatalError(new RuntimeException((String)error));
	}

}
