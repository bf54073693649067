/*
 * Starts one shared in-process server for the servlet and socket tests and gives them a scripted
 * HTTP client. start runs once per JVM: it makes an RSA key pair, serves the domain owner's https
 * site on one free port, loads config/rallavan.properties with the chosen ports, base URI and
 * public key file, starts the server through Main, then creates the domain "localhost" through its
 * web pages. The owner's site serves whatever publish last decrypted, which ties domain creation
 * to the key pair. Browser keeps cookies between calls and the last status, body and response for
 * expect, header, cookie and login to read.
 */
package org.rallavan.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.rallavan.coreimpl.Main;
import org.rallavan.coreimpl.RallavanServer;

import standin.openid.OpenIdProvider;

/** Rallavan started as bin/start starts it, for the domain "localhost", with the stand-ins that bin/test runs; the
 * domain owner's https site, which serves the decrypted token, is the test's own. */
public class ServerFixture {
	/**
	 * RUN names the directory holding keystore.p12; op is the https base whose /user/<name> paths
	 * serve as OpenID identifiers, on port 8443 unless OPENID_PORT is set.
	 */
	public static final String run = System.getenv().getOrDefault("RUN", "target/run");
	public static final String op = "https://localhost:" + System.getenv().getOrDefault("OPENID_PORT", "8443");
	/**
	 * Keeps the loaded and overridden settings after start, so tests can read values such as
	 * prefixPort.
	 */
	public static final Properties settings = new Properties();
	public static Server server, ownerSite;
	public static String base;
	public static KeyPair keys;
	/**
	 * Text served at /.well-known/rallavan-key, empty until publish runs; volatile because the
	 * test thread writes it while the site's handler reads it on a server thread.
	 */
	private static volatile String published = "";

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// The public half goes Base64 encoded into a temp file whose path the server receives as
		// the publicKey setting; publish later decrypts with the private half.
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		File pk = File.createTempFile("publicKey", ".b64");
		Files.writeString(pk.toPath(), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		int port = freePort(), prefixPort = freePort();
		// Answers only /.well-known/rallavan-key and returns false for any other path, so Jetty
		// treats it as unhandled; the body is the current value of published.
		ownerSite = OpenIdProvider.https(prefixPort, run + "/keystore.p12", "changeit", new Handler.Abstract() {
			public boolean handle(Request request, Response response, Callback callback) {
				if (!Request.getPathInContext(request).equals("/.well-known/rallavan-key"))
					return false;
				response.write(true, BufferUtil.toBuffer(published, StandardCharsets.UTF_8), callback);
				return true;
			}
		});
		// Browser resolves every host to the loopback address, so this host name reaches the local
		// listener while the URL and cookies keep the rallavan.localhost name.
		base = "http://rallavan.localhost:" + port;
		Properties p = settings;
		try (FileReader r = new FileReader("config/rallavan.properties")) {
			p.load(r);
		}
		p.setProperty("port", Integer.toString(port));
		p.setProperty("rallavanUri", base);
		p.setProperty("prefixPort", Integer.toString(prefixPort));
		p.setProperty("publicKey", pk.getPath());
		RallavanServer.destroy();
		server = Main.start(p);
		// The domain must exist before any test signs in, so start finishes by creating it.
		createDomain();
	}

	/** The domain "localhost", with the owner as its first user. */
	private static void createDomain() throws Exception {
		Browser b = new Browser();
		// The form must offer a userid field before the owner's identifier is posted to it.
		assertTrue(b.get("/createDomain").expect(200, null).body.contains("name=\"userid\""));
		b.post("/createDomain", "userid", op + "/user/owner").expect(200, null);
		// The reply carries a pending number and an encrypted token; publishing the decrypted
		// token on the owner's site before completeDomain lets the creation finish.
		String pending = find("id=\"pending\">([0-9]+)<", b.body);
		publish(find("id=\"token\">([^<]*)<", b.body));
		assertTrue(b.body, b.get("/completeDomain?pending=" + pending).expect(200, null).body.contains("has been created"));
	}

	public static int freePort() throws Exception {
		// Port 0 makes the system choose an unused port; the socket closes on return, so the
		// number is only known free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** What the domain owner does: decrypt the token and publish it on the domain's site. */
	public static void publish(String encrypted) throws Exception {
		// Decrypts with the private half of keys, so only a token encrypted with the matching
		// public key yields text; the input is Base64 and the plaintext is read as UTF-8.
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		published = new String(c.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	public static String find(String regex, String text) {
		// Returns group 1 of the first match and fails the test, showing pattern and text, when
		// nothing matches; find("id=\"pending\">([0-9]+)<", "<b id=\"pending\">42</b>") gives
		// "42".
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue("no " + regex + " in " + text, m.find());
		return m.group(1);
	}

	/** A browser: its own cookies, every host at 127.0.0.1, and redirects left to the test. */
	public static class Browser {
		public final BasicCookieStore cookies = new BasicCookieStore();
		/**
		 * Every host maps to loopback so rallavan.localhost and variants such as nowhere.localhost
		 * reach the local server; redirects are not followed so tests can check each 302 and its
		 * Location themselves.
		 */
		private final CloseableHttpClient client = HttpClients.custom().setDnsResolver(host -> new InetAddress[] { InetAddress.getLoopbackAddress() }).setDefaultCookieStore(cookies).disableRedirectHandling()
			.setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build()).build();
		/**
		 * status, body and response describe the last request sent and are overwritten by each
		 * send.
		 */
		public int status;
		public String body;
		public HttpResponse response;

		public Browser send(HttpUriRequest req) throws Exception {
			response = client.execute(req);
			status = response.getStatusLine().getStatusCode();
			// The whole entity is read into body, and a response with no entity gives an empty
			// string.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return this;
		}

		public Browser get(String path) throws Exception {
			// Arguments starting with http are taken as full URLs, as for the provider's pages;
			// anything else is appended to base.
			return send(new HttpGet(path.startsWith("http") ? path : base + path));
		}

		public Browser post(String path, String... fields) throws Exception {
			// Same rule for full URLs as get.
			HttpPost post = new HttpPost(path.startsWith("http") ? path : base + path);
			List<NameValuePair> form = new ArrayList<>();
			// fields alternate name and value, so post("/register", "operation", "New User") sends
			// operation=New User; an odd count throws ArrayIndexOutOfBoundsException on the last
			// name.
			for (int i = 0; i < fields.length; i += 2)
				form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
			post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			return send(post);
		}

		public String header(String name) {
			// Reads the last response, so a send must come first; returns the first header of that
			// name, or null.
			Header h = response.getFirstHeader(name);
			return h == null ? null : h.getValue();
		}

		public String cookie(String name) {
			// Searches the whole store whatever the cookie's domain or path and returns the first
			// value of that name, or null, as after logout removes userid.
			return cookies.getCookies().stream().filter(c -> c.getName().equals(name)).map(c -> c.getValue()).findFirst().orElse(null);
		}

		public Browser expect(int status, String location) {
			// The body is the assertion message, so a wrong status shows the page that came back.
			assertEquals(body, status, this.status);
			if (location != null)
				assertEquals(base + location, header("Location"));
			return this;
		}

		/** Signs in as the provider's user: the OpenID form, the provider's approval, and the callback. */
		public Browser login(String user) throws Exception {
			get("/login").expect(200, null);
			// The reply is an auto-submitting form; FormRedirect checks it targets op + "/op", and
			// its hidden openid.* fields are copied back so the provider receives the values the
			// server sent.
			post("/login", "openid", op + "/user/" + user).expect(200, null);
			FormRedirect.parse(body).assertURL(op + "/op");
			List<String> fields = new ArrayList<>();
			Matcher m = Pattern.compile("name=\"(openid.[^\"]*)\" value=\"([^\"]*)\"").matcher(body);
			while (m.find()) {
				fields.add(m.group(1));
				// Attribute values come HTML-escaped, so the entities are turned back into
				// characters before being posted again.
				fields.add(m.group(2).replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">"));
			}
			// The provider answers with a 302 to the server's callback, which answers with a 302
			// to /loginComplete; the Browser returned holds that page, so callers expect 200 for a
			// known user or a 302 to /register for a new one.
			post(op + "/op", fields.toArray(new String[0])).expect(302, null);
			return get(header("Location")).expect(302, "/loginComplete").get("/loginComplete");
		}
	}
}
