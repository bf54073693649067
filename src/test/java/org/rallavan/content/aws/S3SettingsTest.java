/*
 * Tests content storage backed by S3 on the rallavan bucket. A server whose templates and public
 * key are set to S3 locations serves pages rendered from those objects. Listing a prefix must
 * return all of more than a thousand objects. The aws.profile property chooses which section of
 * the user's credentials file is used. Each test uploads its objects through AWSContentStorage
 * before the code under test reads them.
 */
package org.rallavan.content.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.rallavan.servlet.ServerFixture.find;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.stream.IntStream;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.rallavan.coreimpl.Main;
import org.rallavan.coreimpl.RallavanServer;
import org.rallavan.servlet.ServerFixture;
import org.rallavan.servlet.ServerFixture.Browser;
import org.rallavan.tdastore.ZiidRangeProvider;

public class S3SettingsTest {
	/**
	 * Uploads the text as UTF-8 plain text, passing the byte count rather than the character count
	 * as the length.
	 */
	private static void put(AWSContentStorage cs, String key, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		cs.upload(key, new ByteArrayInputStream(bytes), "text/plain", bytes.length, true);
	}

	@Test
	public void pagesAndTheDomainKeyAreReadFromS3Locations() throws Exception {
		ServerFixture.start();
		AWSContentStorage cs = new AWSContentStorage("rallavan", new ZiidRangeProvider());
		put(cs, "s3settings/templates/domainForm.fm", "form from S3 for ${domain}");
		put(cs, "s3settings/templates/createDomain.fm", "pending ${pending} token ${token}");
		// The key object holds the same public key file that the shared settings point to, so only
		// its location changes.
		put(cs, "s3settings/key.b64", Files.readString(new File(ServerFixture.settings.getProperty("publicKey")).toPath()));
		Properties p = new Properties();
		// Works on a copy, so changing the port, template and key locations leaves the shared
		// settings unchanged for other tests.
		p.putAll(ServerFixture.settings);
		int port = ServerFixture.freePort();
		p.setProperty("port", Integer.toString(port));
		p.setProperty("templateDir", "s3://rallavan/s3settings/templates");
		p.setProperty("publicKey", "s3://rallavan/s3settings/key.b64");
		RallavanServer.destroy();
		Server server = Main.start(p);
		try {
			String base = "http://rallavan.localhost:" + port;
			Browser b = new Browser();
			// The domainForm template read from S3 is rendered with localhost as the domain, which
			// shows that templateDir is read from the bucket.
			assertEquals("form from S3 for localhost", b.get(base + "/createDomain").expect(200, null).body);
			b.post(base + "/createDomain", "userid", "https://localhost/user/someone").expect(200, null);
			// find takes the token from the page rendered by the createDomain template.
			ServerFixture.publish(find("token (.*)", b.body));
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void aPrefixListsEveryObjectUnderIt() throws Exception {
		AWSContentStorage cs = new AWSContentStorage("rallavan", new ZiidRangeProvider());
		// 1001 keys, uploaded in parallel, so the listing must go past one S3 page of at most 1000
		// keys.
		IntStream.range(0, 1001).parallel().forEach(i -> cs.upload("listing/" + i, "x".getBytes(StandardCharsets.UTF_8), "text/plain"));
		assertEquals(1001, cs.prefixed("listing/").size());
	}

	@Test
	public void aProfileTakesItsCredentialsFromTheUsersCredentialsFile() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		new File(home, ".aws").mkdir();
		String userHome = System.getProperty("user.home");
		// user.home points to a temporary directory so that the credentials file written below is
		// the one read.
		System.setProperty("user.home", home.getPath());
		try {
			// Both profiles use the same key id with different secrets; only the right profile has
			// the secret that the store accepts.
			Files.writeString(new File(home, ".aws/credentials").toPath(), "[right]\naws_access_key_id = rallavan\naws_secret_access_key = rallavan-secret\n[wrong]\naws_access_key_id = rallavan\naws_secret_access_key = not-the-secret\n");
			System.setProperty("aws.profile", "right");
			AWSContentStorage cs = new AWSContentStorage("rallavan", new ZiidRangeProvider());
			put(cs, "profiles/file.txt", "in the bucket");
			assertEquals("in the bucket", cs.get("profiles/file.txt").asString());
			System.setProperty("aws.profile", "wrong");
			AWSContentStorage wrong = new AWSContentStorage("rallavan", new ZiidRangeProvider());
			// With the wrong secret the request is refused, and the error message carries the 403
			// status.
			assertTrue(assertThrows(RuntimeException.class, () -> wrong.get("profiles/file.txt").asString()).getMessage().contains("403"));
		} finally {
			// Restores the system properties so that later tests see the real home directory and
			// no profile.
			System.clearProperty("aws.profile");
			System.setProperty("user.home", userHome);
		}
	}
}
