/*
 * Pairs an OutputStream for writing an upload with its ContentObject.
 */
package org.rallavan.paas.interfaces;

import java.io.OutputStream;

import org.flasck.jvm.rallavan.ContentObject;

public interface UploadContent {
	OutputStream writeTo();
	ContentObject co();
}
