package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/** The FLAS contract EntityCreated: is told of an entity that was created. */
public interface EntityCreated extends IdempotentHandler {
	Object created(FLEvalContext cx, Object... args);
}
