/*
 * Receives a call's outcome: success, or failure with an error object.
 */
package org.rallavan.ziwsh.intf;

public interface IdempotentHandler {
	void success(EvalContext cx);
	void failure(EvalContext cx, Object error);
}
