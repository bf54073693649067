/*
 * Supplies EvalContext instances through newContext; implementers decide how they are built.
 */
package org.rallavan.ziwsh.intf;

public interface EvalContextFactory {
	EvalContext newContext();
}
