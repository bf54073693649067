package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/** The FLAS contract DataHandler: is told of a value, or that it is missing. */
public interface DataHandler extends IdempotentHandler {
	Object value(FLEvalContext cx, Object... args);
	Object missing(FLEvalContext cx, Object... args);
}
