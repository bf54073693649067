package org.rallavan;

import org.flasck.jvm.FLEvalContext;

/** The FLAS contract ContentProvider: is given a content object to write to. */
public interface ContentProvider {
	Object provide(FLEvalContext cx, Object... args);
}
