// Stand-in for FLAS's FLEvalContext (the maker's FLAS runtime, not fetched): the context FLAS code evaluates in.
package org.flasck.jvm;

import org.rallavan.ziwsh.intf.EvalContext;

public interface FLEvalContext extends EvalContext {
	ClassLoader getLoader();
}
