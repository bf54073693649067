/*
 * Checks that ContentStore hands a signed-in owner content objects whose URLs can be written and
 * read back. provided calls a ContentStore method with a name or path and returns the argument of
 * its provide reply. writeAndRead does the PUT and then the GET a client would, and
 * UploaderJobsTest reuses it to upload file text.
 */
package org.rallavan.ziwsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.rallavan.ziwsh.WSClient.arg;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.servlet.ServerFixture;

public class ContentStoreJobsTest {
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	private static JSONObject provided(WSClient c, String method, String nameOrPath) throws Exception {
		// The handler is registered as a ContentProvider; the provide reply's argument carries
		// key, publicPut and publicGet.
		return arg(c.call("ContentStore", method, "provide", nameOrPath, "text/plain", c.handler("ContentProvider")), "provide");
	}

	/** What a client does with a content object: PUT to its write URL, then GET from its read URL. */
	public static String writeAndRead(JSONObject co, String content) throws Exception {
		HttpRequest put = HttpRequest.newBuilder(URI.create(co.getString("publicPut"))).header("Content-Type", "text/plain").PUT(HttpRequest.BodyPublishers.ofString(content)).build();
		// The read happens only after the write returns 200, so the GET sees the content just
		// written.
		assertEquals(200, http.send(put, HttpResponse.BodyHandlers.ofString()).statusCode());
		return http.send(HttpRequest.newBuilder(URI.create(co.getString("publicGet"))).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void newObjectGivesAFreshObjectToWriteAndRead() throws Exception {
		WSClient c = WSClient.signIn("owner");
		JSONObject co = provided(c, "newObject", "notes.txt");
		// newObject keys look like created/<number>/notes.txt, and a second call with the same
		// name gets a different key.
		assertTrue(co.getString("key"), co.getString("key").matches("created/[0-9]+/notes.txt"));
		assertEquals("some notes", writeAndRead(co, "some notes"));
		assertNotEquals(co.getString("key"), provided(c, "newObject", "notes.txt").getString("key"));
	}

	@Test
	public void objectPathGivesTheObjectAtThatPath() throws Exception {
		// objectPath uses the given path itself as the key.
		JSONObject co = provided(WSClient.signIn("owner"), "objectPath", "shared/readme.txt");
		assertEquals("shared/readme.txt", co.getString("key"));
		assertEquals("read me", writeAndRead(co, "read me"));
	}
}
