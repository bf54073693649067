/*
 * Serves requests in Jetty by finding a route, either an exact path or a template ending in
 * {name}, and creating a fresh processor from it. The processor is handed, in a fixed order, each
 * piece of request data whose interface it implements, and then its process method runs. Its
 * JettyResponder holds back status, cookies and body until done, and then sends them in a single
 * write. The response goes out when process returns, unless the processor set a timeout; in that
 * case it goes out when the processor calls done or when the timeout fires, whichever comes first.
 */
package org.rallavan.servlet.tda;

import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.FormFields;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;

/** Routes each request to a new handler, tells it what it asks to know of the request, and has it process the request. */
public class TDAHandler extends Handler.Abstract {
	private static final Logger logger = LoggerFactory.getLogger("TDA");
	/**
	 * Kept in registration order, because the first matching template wins.
	 */
	private final Map<String, java.util.concurrent.Callable<RequestProcessor>> routes = new LinkedHashMap<>();
	private final ScheduledExecutorService timer;

	public TDAHandler(ScheduledExecutorService timer) {
		this.timer = timer;
	}

	/** A path that ends in {name} gives the rest of the request's path as the parameter name. */
	public void route(String path, java.util.concurrent.Callable<RequestProcessor> creator) {
		// Registering the same path again replaces its creator.
		routes.put(path, creator);
	}

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception {
		String path = Request.getPathInContext(request);
		// An exact path match is tried first; templates are only considered if it fails.
		java.util.concurrent.Callable<RequestProcessor> creator = routes.get(path);
		String param = null, value = null;
		for (Map.Entry<String, java.util.concurrent.Callable<RequestProcessor>> e : routes.entrySet()) {
			int idx = e.getKey().indexOf('{');
			// Matches when the path starts with the text before '{' and is longer than it. For
			// "/files/{name}" the '{' is at index 7, so "/files/a/b.txt" matches with value
			// "a/b.txt", but "/files/" does not match.
			if (creator == null && idx != -1 && path.startsWith(e.getKey().substring(0, idx)) && path.length() > idx) {
				creator = e.getValue();
				// Assumes the template ends with '}', and takes the name between the braces.
				param = e.getKey().substring(idx + 1, e.getKey().length() - 1);
				value = path.substring(idx);
			}
		}
		// Returning false leaves the request to other handlers.
		if (creator == null)
			return false;
		// Each request gets its own processor; an exception from the creator escapes handle.
		RequestProcessor rp = creator.call();
		HttpURI uri = request.getHttpURI();
		if (rp instanceof ProvideHostInfo)
			((ProvideHostInfo) rp).provideHost(uri.getHost(), uri.getPort());
		if (rp instanceof RequestMethod)
			((RequestMethod) rp).requestMethod(request.getMethod());
		if (rp instanceof CookieAware) {
			Set<String> wanted = Set.of(((CookieAware) rp).cookiesWanted());
			for (org.eclipse.jetty.http.HttpCookie c : Request.getCookies(request))
				if (wanted.contains(c.getName()))
					((CookieAware) rp).cookie(c.getName(), c.getValue());
		}
		if (rp instanceof ProvideHeaders)
			for (HttpField f : request.getHeaders())
				((ProvideHeaders) rp).header(f.getName(), f.getValue());
		if (rp instanceof NeedFullURLWithQuery)
			((NeedFullURLWithQuery) rp).fullURLWithQuery(uri.asString());
		// A path parameter is only passed on when the route was matched by template.
		if (param != null && rp instanceof RequestPathParameters)
			((RequestPathParameters) rp).stringValue(param, value, ParameterSource.PATH);
		if (rp instanceof RequestQueryAndPostParameters) {
			RequestQueryAndPostParameters rq = (RequestQueryAndPostParameters) rp;
			// Query fields are passed first, then the form fields of the request body.
			for (Fields.Field f : Request.extractQueryParameters(request))
				rq.stringValue(f.getName(), f.getValue(), ParameterSource.QUERY);
			for (Fields.Field f : FormFields.getFields(request))
				rq.stringValue(f.getName(), f.getValue(), ParameterSource.POST);
		}
		JettyResponder resp = new JettyResponder(response, callback);
		try {
			rp.process(resp);
		} catch (Exception ex) {
			logger.error("error processing " + path, ex);
			// Sends a 500 together with whatever body was already written; the done call below
			// then does nothing.
			resp.setStatus(500);
			resp.done();
		}
		// A processor that set a timeout must call done itself, or wait for the timeout to do it.
		if (!resp.answersLater)
			resp.done();
		return true;
	}

	/** Gathers the response and sends it when done: when the processor returns, unless it has set a timeout, and then
	 * when it says it is done or the timeout passes. */
	class JettyResponder implements Responder {
		private final Response response;
		private final Callback callback;
		/**
		 * Cookies are collected here and only added to the response in done.
		 */
		private final List<HttpCookie> cookies = new ArrayList<>();
		private final StringBuilder body = new StringBuilder();
		private int status = 200;
		private boolean done, answersLater;

		JettyResponder(Response response, Callback callback) {
			this.response = response;
			this.callback = callback;
		}

		@Override
		public synchronized void setStatus(int status) {
			this.status = status;
		}

		@Override
		public synchronized void setContentType(String contentType) {
			// Headers go straight onto the Jetty response, unlike status, cookies and body, which
			// wait for done.
			response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
		}

		@Override
		public synchronized void setHeader(String name, String value) {
			response.getHeaders().put(name, value);
		}

		@Override
		public synchronized HttpCookie setCookie(String name, String value) {
			HttpCookie ret = new HttpCookie(name, value);
			cookies.add(ret);
			return ret;
		}

		@Override
		public synchronized void clearCookie(String name) {
			// An empty value with max age 0 tells the browser to drop the cookie.
			setCookie(name, "").setMaxAge(0);
		}

		@Override
		public synchronized void write(String text, Runnable whenWritten) {
			body.append(text);
			// The text is only buffered, so whenWritten runs at once on the caller's thread.
			if (whenWritten != null)
				whenWritten.run();
		}

		@Override
		public synchronized void redirectTo(String url) {
			status = 302;
			response.getHeaders().put(HttpHeader.LOCATION, url);
			// Sends at once; anything written after this is not part of the response.
			done();
		}

		@Override
		public synchronized void done() {
			// Sending happens once only; later calls, such as the one after a processor returns,
			// do nothing.
			if (done)
				return;
			done = true;
			response.setStatus(status);
			for (HttpCookie c : cookies)
				Response.addCookie(response, org.eclipse.jetty.http.HttpCookie.build(c.getName(), c.getValue()).path(c.getPath() != null ? c.getPath() : "/").maxAge(c.getMaxAge()).build());
			// The last write, with the callback, finishes the exchange for Jetty.
			response.write(true, BufferUtil.toBuffer(body.toString(), StandardCharsets.UTF_8), callback);
		}

		@Override
		public void setTimeout(String description, long n, TimeUnit unit) {
			answersLater = true;
			timer.schedule(() -> {
				// Inside the lambda, this is the responder, so the timeout takes the same lock as
				// done and the two cannot both send.
				synchronized (this) {
					if (done)
						return;
					logger.error("timed out: " + description);
					status = 504;
					// The body written so far is thrown away and replaced by the timeout message,
					// sent with status 504.
					body.setLength(0);
					body.append("timed out: " + description);
					done();
				}
			}, n, unit);
		}
	}
}
