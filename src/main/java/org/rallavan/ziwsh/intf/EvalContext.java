/*
 * Declares no methods; code here only passes it along or type-checks it.
 */
package org.rallavan.ziwsh.intf;

public interface EvalContext {
}
