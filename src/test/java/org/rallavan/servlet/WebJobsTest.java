/*
 * Drives the shared server's web pages through Browser: domain requests that fail, OpenID sign-in
 * of the domain owner, registration of a new user or of an extra identifier, logout, and the index
 * page. Each test uses its own Browser, so cookies stay apart, but all share the one domain and
 * user store that ServerFixture.start creates once.
 */
package org.rallavan.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.rallavan.servlet.ServerFixture.base;
import static org.rallavan.servlet.ServerFixture.find;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.servlet.ServerFixture.Browser;
import org.rallavan.ziwsh.WSClient;

public class WebJobsTest {
	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void domainRequestsThatCannotBeCompleted() throws Exception {
		Browser b = new Browser();
		// An http identifier is rejected outright with 400, as is completeDomain without a pending
		// number.
		b.post("/createDomain", "userid", "http://insecure.example.com/me").expect(400, null);
		b.get("/completeDomain").expect(400, null);
		// The request for user other gets a pending number and the key URL on the owner's site,
		// but publish is not called again, so the site still serves the owner's earlier token and
		// completion fails.
		b.post("/createDomain", "userid", ServerFixture.op + "/user/other").expect(200, null);
		assertTrue(b.body, b.body.contains("https://localhost:" + ServerFixture.settings.getProperty("prefixPort") + "/.well-known/rallavan-key"));
		String pending = find("id=\"pending\">([0-9]+)<", b.body);
		assertTrue(b.body, b.get("/completeDomain?pending=" + pending).expect(200, null).body.contains("could not be created"));
		// A host other than rallavan.localhost gets 400 even though Browser sends it to the same
		// server.
		b.get(base.replace("localhost", "nowhere") + "/login").expect(400, null);
	}

	@Test
	public void theOwnerSignsInAndGetsATokenAndSecret() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The server runs in this JVM, so capturing stderr during sign-in and one socket call
		// shows whether the token or secret reaches its error log.
		System.setErr(new PrintStream(log, true));
		Browser b;
		try {
			b = new Browser().login("owner").expect(200, null);
			WSClient c = new WSClient(b.header("X-Rallavan-Token"), b.header("X-Rallavan-Secret"));
			c.call("DataStore", "domain", "value", "localhost", c.handler("DataHandler"));
		} finally {
			System.setErr(err);
		}
		// The token header must equal the userid cookie, and the secret header the secret shown on
		// the page.
		assertEquals(b.cookie("userid"), b.header("X-Rallavan-Token"));
		assertEquals(b.header("X-Rallavan-Secret"), find("id=\"secret\">([^<]*)<", b.body));
		assertFalse(log.toString().contains(b.cookie("userid")));
		assertFalse(log.toString().contains(b.header("X-Rallavan-Secret")));
		// A POST to /login with no openid field gets 401.
		new Browser().post("/login").expect(401, null);
	}

	@Test
	public void aNewUserRegistersAProfileAndThenSignsInStraightAway() throws Exception {
		// newbie is unknown, so sign-in ends at /register; New User leads to the profile form, a
		// named profile returns to /loginComplete, a second profile in the same session gets 409,
		// and a fresh sign-in then succeeds directly.
		Browser b = new Browser().login("newbie").expect(302, "/register");
		assertTrue(b.get("/register").expect(200, null).body.contains("New User"));
		b.post("/register", "operation", "New User").expect(302, "/newUserProfile");
		assertTrue(b.get("/newUserProfile").expect(200, null).body.contains("profilename"));
		b.post("/newUserProfile", "profilename", "Newbie").expect(302, "/loginComplete");
		b.get("/loginComplete").expect(200, null);
		b.post("/newUserProfile", "profilename", "Again").expect(409, null);
		new Browser().login("newbie").expect(200, null);
	}

	@Test
	public void anAdditionalLoginJoinsTheIdentifierToAKnownUser() throws Exception {
		Browser b = new Browser().login("second").expect(302, "/register");
		// The cookie before joining names the new identifier's session, which the additionalLogin
		// path carries.
		String old = b.cookie("userid");
		b.post("/register", "operation", "Additional Login").expect(302, "/additionalLogin/" + old);
		b.get("/additionalLogin/" + old).expect(200, null);
		// Visiting the page replaces the cookie, so posting without a known user gets 409; after
		// signing in as owner in the same Browser the post joins the identifier, and second can
		// then sign in directly.
		assertNotEquals(old, b.cookie("userid"));
		b.post("/additionalLogin/" + old).expect(409, null);
		b.login("owner").expect(200, null);
		b.post("/additionalLogin/" + old).expect(302, "/loginComplete");
		new Browser().login("second").expect(200, null);
	}

	@Test
	public void logoutClearsTheCookieAndDeletesTheSession() throws Exception {
		Browser b = new Browser().login("owner").expect(200, null);
		String token = b.cookie("userid");
		b.get("/logout").expect(200, null);
		assertEquals(null, b.cookie("userid"));
		// Putting the old token back by hand shows the session was deleted on the server: /login
		// then issues a different userid instead of reusing it.
		BasicClientCookie c = new BasicClientCookie("userid", token);
		c.setDomain("rallavan.localhost");
		c.setPath("/");
		b.cookies.addCookie(c);
		b.get("/login").expect(200, null);
		assertNotEquals(token, b.cookie("userid"));
	}

	@Test
	public void theIndexShowsTheTokenCookieAndTheHostHeader() throws Exception {
		// Cookie and X-Rallavan-Host are set by hand; the index must echo both and refuse POST
		// with 405.
		HttpGet get = new HttpGet(base + "/");
		get.setHeader("Cookie", "token=tok123");
		get.setHeader("X-Rallavan-Host", "remote.example.com");
		Browser b = new Browser().send(get).expect(200, null);
		assertEquals("tok123", find("id=\"token\">([^<]*)<", b.body));
		assertEquals("remote.example.com", find("id=\"remote\">([^<]*)<", b.body));
		b.post("/").expect(405, null);
	}
}
