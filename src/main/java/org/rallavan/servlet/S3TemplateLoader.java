package org.rallavan.servlet;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.exceptions.WrappedException;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3TemplateLoader implements TemplateLoader {
	private static final Logger logger = LoggerFactory.getLogger("FreeMarker");
	private final S3Client s3;
	private final String bucketName;
	private final String root;
	/**
	 * Open readers keyed by their source object, so closeTemplateSource can find and close the
	 * stream getReader opened.
	 */
	private final Map<S3Object, InputStreamReader> readers = new HashMap<S3Object, InputStreamReader>();
	
	public S3TemplateLoader(String s3path) {
		DefaultCredentialsProvider credentialsProvider = DefaultCredentialsProvider.create();
		this.s3 = S3Client.builder().credentialsProvider(credentialsProvider).region(Region.US_EAST_1).build();
		URI uri = URI.create(s3path);
		if (!"s3".equals(uri.getScheme()))
			throw new NotImplementedException("Scheme must be s3");
		this.bucketName = uri.getHost();
		// Turns the path into a prefix with no leading slash and a single trailing slash:
		// "//templates//" becomes "templates/".
		this.root = uri.getPath().replaceFirst("^/*", "").replaceFirst("/*$", "/");
	}

	@Override
	public Object findTemplateSource(String key) throws IOException {
		try {
			logger.info("Attempting to find template with key " + key);
			// Listing by prefix means the first listed key that starts with root plus key is used,
			// which need not equal it exactly; an empty listing returns null, telling FreeMarker
			// the template is absent.
			ListObjectsRequest lor = ListObjectsRequest.builder().bucket(bucketName).prefix(root + key).build();
			logger.info("request is " + lor);
			List<S3Object> listObjects = s3.listObjects(lor).contents();
			if (listObjects.isEmpty())
				return null;
			S3Object ret = listObjects.get(0);
			logger.info("Found template " + ret);
			return ret;
		} catch (NoSuchKeyException ex) {
			return null;
		} catch (S3Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public long getLastModified(Object templateSource) {
		S3Object obj = (S3Object)templateSource;
		return obj.lastModified().toEpochMilli();
	}

	@Override
	public Reader getReader(Object templateSource, String encoding) throws IOException {
		S3Object obj = (S3Object)templateSource;
        GetObjectRequest gor = GetObjectRequest.builder().bucket(bucketName).key(obj.key()).build();
        // The body is decoded with the encoding FreeMarker passes in.
        InputStreamReader reader = new InputStreamReader(s3.getObject(gor, ResponseTransformer.toInputStream()), encoding);
        readers.put(obj, reader);
		return reader;
	}

	@Override
	public void closeTemplateSource(Object templateSource) throws IOException {
		S3Object obj = (S3Object)templateSource;
		InputStreamReader r = readers.remove(obj);
		if (r != null)
			r.close();
	}
}
