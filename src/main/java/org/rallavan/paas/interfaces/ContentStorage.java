/*
 * Stores and fetches content objects by key. It lists them by prefix, creates named or
 * path-addressed objects, and uploads from a file, a stream or an opened output. It also downloads
 * public keys as text or bytes.
 */
package org.rallavan.paas.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;

public interface ContentStorage {
	List<ContentObject> prefixed(String prefix);
	ContentObject get(String key);
	ContentObject newObject(FLEvalContext cx, String name, String contentType);
	ContentObject objectPath(FLEvalContext cx, String path, String contentType);
	ContentObject upload(String key, File f, String ct);
	ContentObject upload(String key, InputStream is, String ct, long length, boolean closeInput) throws IOException;
	UploadContent upload(String key, String contentType) throws IOException;
	String downloadFromPublicAsString(String s3key);
	byte[] downloadFromPublicAsBytes(String s3key);
}
