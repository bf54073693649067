package org.rallavan;

import org.flasck.jvm.FLEvalContext;

/** The FLAS contract Uploader: code packages, their files and their deployment. */
public interface Uploader {
	Object name();
	Object newPackage(FLEvalContext cx, Object... args);
	Object webzips(FLEvalContext cx, Object... args);
	Object provideFile(FLEvalContext cx, Object... args);
	Object deploy(FLEvalContext cx, Object... args);
	Object provideFlasckLib(FLEvalContext cx, Object... args);
	Object provideModuleLib(FLEvalContext cx, Object... args);
}
