package org.rallavan;

import org.flasck.jvm.FLEvalContext;

/** The FLAS contract ContentStore: new content objects for clients to write. */
public interface ContentStore {
	Object name();
	Object newObject(FLEvalContext cx, Object... args);
	Object objectPath(FLEvalContext cx, Object... args);
}
