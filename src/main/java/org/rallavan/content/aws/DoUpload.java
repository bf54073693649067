/*
 * Collects bytes written to an in-memory output stream and, when that stream is closed, uploads
 * them through AWSContentStorage under the key and content type fixed at construction. The
 * resulting content object is available from co() only after that close.
 */
package org.rallavan.content.aws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.paas.interfaces.UploadContent;
import org.zinutils.exceptions.InvalidUsageException;

public class DoUpload implements UploadContent {
	@SuppressWarnings("serial")
	class UploadStream extends ByteArrayOutputStream {
		@Override
		public void close() throws IOException {
			super.close();
			// The upload happens here, so co() throws until the caller has closed the stream.
			co = cs.upload(key, toByteArray(), contentType);
		}
	}

	private final AWSContentStorage cs;
	private final String key;
	private final String contentType;
	private ContentObject co;

	public DoUpload(AWSContentStorage cs, String key, String contentType) {
		this.cs = cs;
		this.key = key;
		this.contentType = contentType;
	}
	
	@Override
	public ContentObject co() {
		if (co == null)
			throw new InvalidUsageException("cannot ask for object before written");
		return co;
	}

	@Override
	public OutputStream writeTo() {
		return new UploadStream();
	}
}
