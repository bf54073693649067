package org.rallavan.ziwsh.jvm;

import java.util.function.Consumer;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.EvalContextFactory;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

/** One client's websocket, opened with ?token=T&secret=S: its opening and each of its messages run in a unit of
 * work of their own, which the delegate is given and which is driven to its end. */
public class ZiwshEndpoint implements Session.Listener.AutoDemanding, WSResponder {
	private static final Logger logger = LoggerFactory.getLogger("Ziwsh");
	private final EvalContextFactory contexts;
	private final ZiwshListenerDelegate delegate;
	private final WebSocketFinder finder;
	private final String host, token, secret;
	private Session session;

	public ZiwshEndpoint(EvalContextFactory contexts, ZiwshListenerDelegate delegate, WebSocketFinder finder, String host, String token, String secret) {
		this.contexts = contexts;
		this.delegate = delegate;
		this.finder = finder;
		this.host = host;
		this.token = token;
		this.secret = secret;
	}

	/** A handler that upgrades requests for path to websockets and hands other requests on. */
	public static WebSocketUpgradeHandler upgrade(Server server, String path, EvalContextFactory contexts, ZiwshListenerDelegate delegate, WebSocketFinder finder) {
		// One endpoint is made per upgrade request, with host taken from the request URI and token
		// and secret from the query string; a parameter that is not there comes through as null.
		return WebSocketUpgradeHandler.from(server, container -> container.addMapping(path, (req, resp, cb) -> {
			Fields q = Request.extractQueryParameters(req);
			return new ZiwshEndpoint(contexts, delegate, finder, req.getHttpURI().getHost(), q.getValue("token"), q.getValue("secret"));
		}));
	}

	/**
	 * Each call gets a fresh context, and fn runs before enact so that what the delegate adds is
	 * in the unit when it starts. The websocket thread then blocks until the unit ends. The
	 * context from the factory must also be a UnitOfWork.
	 */
	private void inUnit(Consumer<EvalContext> fn) {
		EvalContext cx = contexts.newContext();
		fn.accept(cx);
		((UnitOfWork) cx).enact();
		((UnitOfWork) cx).waitForResult();
	}

	@Override
	public void onWebSocketOpen(Session session) {
		// This is set before open runs, because the delegate may send or close through this
		// responder while it opens.
		this.session = session;
		inUnit(cx -> delegate.open(finder, cx, host, token, secret, this));
	}

	@Override
	public void onWebSocketText(String text) {
		inUnit(cx -> delegate.handle(finder, cx, host, token, this, text));
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		// Only the finder is told of the close; no unit of work is run for it.
		finder.forget(this);
	}

	@Override
	public void setDessication(String token) {
		// the endpoint already knows its token, and names it nowhere
	}

	@Override
	public synchronized void send(String text) {
		session.sendText(text, Callback.NOOP);
	}

	@Override
	public void close(String reason) {
		logger.info("closing websocket: " + reason);
		// Every close uses POLICY_VIOLATION whatever the reason; the reason is only logged and
		// passed on.
		session.close(StatusCode.POLICY_VIOLATION, reason, Callback.NOOP);
	}
}
