/*
 * Represents one S3 object by its key, delegating signed URLs and downloads to the
 * AWSContentStorage that made it. It can be turned into a wire map and rebuilt from one by key.
 */
package org.rallavan.content.aws;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.paas.interfaces.PAASContext;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Wireable;
import org.zinutils.exceptions.InvalidUsageException;

public class S3ContentObject implements ContentObject, Wireable {
	private final AWSContentStorage cs;
	private final String s3key;

	public S3ContentObject(AWSContentStorage cs, String s3key) {
		try {
			if (s3key == null)
				throw new InvalidUsageException("key must not be NULL");
		} catch (Exception ex) {
			AWSContentStorage.logger.info("key is null", ex);
		}
		this.cs = cs;
		this.s3key = s3key;
	}
	
	@Override
	public String key() {
		return s3key;
	}

	@Override
	public String url() {
		return cs.publicUrl(s3key);
	}

	@Override
	public String writeUrl() {
		return cs.publicWriteTo(s3key);
	}

	@Override
	public String asString() {
		return cs.downloadFromPublicAsString(s3key);
	}
	
	@Override
	public byte[] asByteArray() {
		return cs.downloadFromPublicAsBytes(s3key);
	}
	
	@Override
	public InputStream asStream() {
		return cs.downloadFromPublicAsStream(s3key);
	}

	@Override
	public Map<String, Object> fields() throws IOException {
		// TreeMap keeps the fields sorted by name. Both URLs are signed anew on each call, so
		// every serialization carries links valid for 60 minutes.
		Map<String, Object> ret = new TreeMap<>();
		ret.put("_wireable", "contentObject");
		ret.put("key", s3key);
		ret.put("publicGet", cs.publicUrl(s3key));
		ret.put("publicPut", cs.publicWriteTo(s3key));
		return ret;
	}

	public static S3ContentObject fromWire(EvalContext cx, Map<String, Object> args) {
		// The context must be a PAASContext whose content store is an AWSContentStorage, or the
		// casts throw ClassCastException. Only the key is read back, and any URLs in the map are
		// ignored.
		AWSContentStorage cs = (AWSContentStorage) ((PAASContext)cx).getContentStore();
		AWSContentStorage.logger.info("S3CO from wire " + args);
		return new S3ContentObject(cs, (String) args.get("key"));
	}

	@Override
	public String toString() {
		return "S3CO[" + s3key + "]";
	}
}
