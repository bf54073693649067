// Stand-in for an OpenID 2.0 provider (a sign-in service, not rebuilt): built on openid4java's own ServerManager, it
// serves an HTML discovery page for every identifier https://HOST:PORT/user/NAME, answers associate and
// check_authentication at /op, and approves every checkid_setup at once by redirecting to its return_to.
// It serves https with the key in the keystore it is given; run: OpenIdProvider PORT KEYSTORE PASSWORD
package standin.openid;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.server.InMemoryServerAssociationStore;
import org.openid4java.server.ServerManager;

public class OpenIdProvider extends Handler.Abstract {
	private final ServerManager manager = new ServerManager();
	private final String base;

	public OpenIdProvider(String base) throws InterruptedException {
		this.base = base;
		manager.setOPEndpointUrl(base + "/op");
		// the shared and private stores made in the same millisecond hand out the same handles
		Thread.sleep(5);
		manager.setPrivateAssociations(new InMemoryServerAssociationStore());
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String path = Request.getPathInContext(request);
		if (path.startsWith("/user/")) {
			send(response, callback, "text/html", "<html><head><link rel=\"openid2.provider\" href=\"" + base + "/op\"/><link rel=\"openid2.local_id\" href=\"" + base + path + "\"/></head><body>" + path.substring(6) + "</body></html>");
			return true;
		} else if (!path.equals("/op"))
			return false;
		Map<String, String> map = new HashMap<>();
		for (Fields.Field f : Request.getParameters(request))
			map.put(f.getName(), f.getValue());
		ParameterList params = new ParameterList(map);
		String mode = params.getParameterValue("openid.mode");
		// Every mode other than checkid_setup and associate, checkid_immediate included, is
		// answered as check_authentication through verify. This is unlike an OpenID 2.0 provider,
		// which answers checkid_immediate with an assertion or setup_needed.
		if ("checkid_setup".equals(mode)) {
			Message resp = manager.authResponse(params, params.getParameterValue("openid.identity"), params.getParameterValue("openid.claimed_id"), true);
			response.setStatus(302);
			response.getHeaders().put(HttpHeader.LOCATION, resp.getDestinationUrl(true));
			callback.succeeded();
		} else if ("associate".equals(mode))
			send(response, callback, "text/plain", manager.associationResponse(params).keyValueFormEncoding());
		else
			send(response, callback, "text/plain", manager.verify(params).keyValueFormEncoding());
		return true;
	}

	private static void send(Response response, Callback callback, String type, String text) {
		response.getHeaders().put(HttpHeader.CONTENT_TYPE, type + "; charset=utf-8");
		response.write(true, BufferUtil.toBuffer(text, StandardCharsets.UTF_8), callback);
	}

	/** A server with one https connector on the port, whose key is in the keystore. */
	public static Server https(int port, String keystore, String password, Handler handler) throws Exception {
		Server server = new Server();
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore);
		ssl.setKeyStorePassword(password);
		HttpConfiguration config = new HttpConfiguration();
		config.addCustomizer(new SecureRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(config));
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		https(port, args[1], args[2], new OpenIdProvider("https://localhost:" + port)).join();
	}
}
