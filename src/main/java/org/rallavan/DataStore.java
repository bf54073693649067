/*
 * Declares the FLAS DataStore contract as Java methods. name() takes nothing, and every other
 * method takes an evaluation context plus an untyped varargs array and returns an untyped result.
 */
package org.rallavan;

import org.flasck.jvm.FLEvalContext;

/** The FLAS contract DataStore: the data store that signed-in clients call. */
public interface DataStore {
	Object name();
	/**
	 * Arguments arrive positionally in args, so callers and implementations must agree on their
	 * order and types; nothing here checks them.
	 */
	Object subscribe(FLEvalContext cx, Object... args);
	Object domain(FLEvalContext cx, Object... args);
	Object put(FLEvalContext cx, Object... args);
	Object createArena(FLEvalContext cx, Object... args);
	Object addBench(FLEvalContext cx, Object... args);
	Object join(FLEvalContext cx, Object... args);
	Object publish(FLEvalContext cx, Object... args);
	Object attachPersonalArena(FLEvalContext cx, Object... args);
	Object my(FLEvalContext cx, Object... args);
	Object putMy(FLEvalContext cx, Object... args);
	Object addSecondary(FLEvalContext cx, Object... args);
	Object createSecondaryIndex(FLEvalContext cx, Object... args);
	Object createSecondaryKeyset(FLEvalContext cx, Object... args);
	Object putSecondary(FLEvalContext cx, Object... args);
	Object removeSecondary(FLEvalContext cx, Object... args);
	Object secondaryIndex(FLEvalContext cx, Object... args);
	Object secondaryKey(FLEvalContext cx, Object... args);
}
