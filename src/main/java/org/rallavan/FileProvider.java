package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;

/** The FLAS contract FileProvider: is given a content object to upload a file to. */
public interface FileProvider extends IdempotentHandler {
	Object uploadTo(FLEvalContext cx, Object... args);
}
