/*
 * Stores, lists and fetches content in one S3 bucket. The constructor builds an S3 client and a
 * presigner that share one credentials source, and every later read, write, list and presign
 * targets the bucket given at construction. Methods return S3ContentObject handles that carry only
 * a key and call back into this class for signed URLs and downloads, so creating a handle makes no
 * network call. Writes go through the file, stream and byte-array upload overloads; DoUpload uses
 * the byte-array one when its buffer is closed.
 */
package org.rallavan.content.aws;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.UploadContent;
import org.rallavan.paas.range.SequenceNo;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.rallavan.ziwsh.intf.Param;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PutObjectPresignRequest;

public class AWSContentStorage implements ContentStorage {
	/**
	 * Shared with S3ContentObject, which logs through it.
	 */
	public static final Logger logger = LoggerFactory.getLogger("awscontentstore");
	private final S3Client s3;
	private final S3Presigner pre;
	private final String publicBucket;
	private final SequenceNo sequenceNo;

	public AWSContentStorage(@Param("publicBucket") String publicBucketName, @Param("ziidRangeProvider") ZiidRangeProvider ziidProvider) {
		publicBucket = publicBucketName;
		// Supplies the unique numbers that newObject puts into its keys, drawn from the injected
		// range provider.
		sequenceNo = new SequenceNo(ziidProvider);
		AwsCredentialsProvider credentials;
		String profile = System.getProperty("aws.profile");
		logger.info("creating content store for bucket " + publicBucketName + " with profile " + profile);
		// With the aws.profile system property set, credentials come from that named profile in
		// the user's ~/.aws/credentials file; otherwise the SDK's default provider chain decides.
		if (profile != null) {
			Path credentialsPath = new File(System.getProperty("user.home") + "/.aws/credentials").toPath();
			credentials = ProfileCredentialsProvider.builder()
						.profileFile(ProfileFile.builder().content(credentialsPath).type(ProfileFile.Type.CREDENTIALS).build())
						.profileName(profile)
						.build();
		} else
			credentials = DefaultCredentialsProvider.create();
		// Region is fixed to us-east-1 for both the client and the presigner, so requests and
		// signed URLs target that region whatever the bucket.
		s3 = S3Client.builder().credentialsProvider(credentials).region(Region.US_EAST_1).build();
		pre = S3Presigner.builder().credentialsProvider(credentials).region(Region.US_EAST_1).build();
	}
	
	@Override
	public List<ContentObject> prefixed(String prefix) {
		ListObjectsV2Request req = ListObjectsV2Request.builder().bucket(publicBucket).prefix(prefix).build();
		List<ContentObject> ret = new ArrayList<>();
		// The paginator fetches further pages as the loop advances, so the list holds every
		// matching key, not just the first page; no match gives an empty list.
		for (S3Object o : s3.listObjectsV2Paginator(req).contents()) {
			ret.add(new S3ContentObject(this, o.key()));
		}
		return ret;
	}

	@Override
	public ContentObject get(String key) {
		// Only wraps the key; whether the object exists is found out only when it is read.
		return new S3ContentObject(this, key);
	}

	@Override
	public ContentObject newObject(FLEvalContext cx, String name, String contentType) {
		// Keys take the form created/<seq>/<name>; if the sequence yields 42 and name is a.png,
		// the key is created/42/a.png, so distinct sequence numbers keep equal names apart.
		String next = sequenceNo.next("content","store");
		return new S3ContentObject(this, "created/" + next + "/" + name);
	}

	@Override
	public ContentObject objectPath(FLEvalContext cx, String path, String contentType) {
		return new S3ContentObject(this, path);
	}

	@Override
	public ContentObject upload(String key, File f, String ct) {
		PutObjectRequest request = PutObjectRequest.builder().bucket(publicBucket).key(key).contentType(ct).build();
		// The SDK reads the file from its path, and the content type is stored with the object.
		s3.putObject(request, f.toPath());
		return new S3ContentObject(this, key);
	}
	
	@Override
	public ContentObject upload(String key, InputStream is, String ct, long length, boolean closeInput) throws IOException {
		PutObjectRequest request = PutObjectRequest.builder().bucket(publicBucket).key(key).contentType(ct).build();
		// length is sent as the content length, so it must equal the number of bytes the stream
		// supplies.
		RequestBody body = RequestBody.fromInputStream(is, length);
		try {
			s3.putObject(request, body);
		} finally {
			// Closing in finally means that, with closeInput set, the stream is closed even when
			// the put throws.
			if (closeInput)
				is.close();
		}
		return new S3ContentObject(this, key);
	}

	/**
	 * Package-private: DoUpload's stream calls this with its whole buffer when closed.
	 */
	ContentObject upload(String key, byte[] byteArray, String ct) {
		PutObjectRequest request = PutObjectRequest.builder().bucket(publicBucket).key(key).contentType(ct).build();
		RequestBody body = RequestBody.fromBytes(byteArray);
		s3.putObject(request, body);
		return new S3ContentObject(this, key);
	}
	
	@Override
	public UploadContent upload(String key, String contentType) throws IOException {
		// Returns a pending upload; nothing reaches S3 until the stream from its writeTo is
		// closed.
		return new DoUpload(this, key, contentType);
	}

	String publicUrl(String s3key) {
		GetObjectRequest r = GetObjectRequest.builder().bucket(publicBucket).key(s3key).build();
		// Signing happens locally, and each call yields a fresh GET URL valid for 60 minutes from
		// signing.
		GetObjectPresignRequest pr = GetObjectPresignRequest.builder().signatureDuration(Duration.ofMinutes(60)).getObjectRequest(r).build();
		return pre.presignGetObject(pr).url().toString();
	}

	String publicWriteTo(String s3key) {
		PutObjectRequest r = PutObjectRequest.builder().bucket(publicBucket).key(s3key).build();
		// Signed PUT URL with the same 60 minute life, letting whoever holds it write this key
		// directly.
		PutObjectPresignRequest pr = PutObjectPresignRequest.builder().signatureDuration(Duration.ofMinutes(60)).putObjectRequest(r).build();
		return pre.presignPutObject(pr).url().toString();
	}

	@Override
	public String downloadFromPublicAsString(String s3key) {
		try {
			GetObjectRequest gor = GetObjectRequest.builder().bucket(publicBucket).key(s3key).build();
			byte[] bytes = s3.getObject(gor, ResponseTransformer.toBytes()).asByteArray();
			// The object's bytes are decoded as UTF-8.
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			logger.error("No UTF-8", ex);
			return "";
		}
	}

	@Override
	public byte[] downloadFromPublicAsBytes(String s3key) {
		GetObjectRequest gor = GetObjectRequest.builder().bucket(publicBucket).key(s3key).build();
		// Loads the whole object into memory.
		return s3.getObject(gor, ResponseTransformer.toBytes()).asByteArray();
	}
	
	public InputStream downloadFromPublicAsStream(String s3key) {
		GetObjectRequest gor = GetObjectRequest.builder().bucket(publicBucket).key(s3key).build();
		// The object is fully read into a byte array before the stream is returned, so a large
		// object costs its full size in memory.
		return s3.getObject(gor, ResponseTransformer.toBytes()).asInputStream();
	}
}
