/*
 * Starts an OpenID login. process looks up the security token when there is a userid, then hands
 * over to ensureWeAreNotLoggedIn, which sends sessions already past the EMPTY state to
 * loginComplete and otherwise picks generateLoginOptions for GET or initiateLogin for POST.
 * initiateLogin discovers the provider for the posted openid parameter, associates with it and
 * sends the browser there, by redirect for OpenID 1.x or by a self-submitting form for 2.0. The
 * strings passed to r.logic are names of methods in this class, so renaming one of those methods
 * means changing the string too.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.yadis.YadisException;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.MessageException;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.server.tda.writers.ContinuationWriter;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.GoingToBlock;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class Login extends Security {
	private final String returnToUrl;
	private final String loginCompleteUrl;
	private final ZiIdFactory factory;
	private String openid;

	public Login(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random,
			@Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmanager,
			@Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
			@Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmanager, core, securityStore, te, factory);
		this.factory = factory;
		// Both URLs are the configured base with a fixed path appended, so a base ending in a
		// slash would give a double slash.
		this.returnToUrl = rallavanUrl + "/openid_callback";
		this.loginCompleteUrl = rallavanUrl + "/loginComplete";
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only the openid parameter is kept; if it is never sent, initiateLogin answers 401.
		if (name.equals("openid"))
			openid = value;
	}

	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet() || isPost()) {
				// Without a userid there is nothing to look up, so the token slot is loaded with
				// null and ensureWeAreNotLoggedIn sees token == null.
				if (userid == null)
					r.load("token", null);
				else
					r.get("token", factory.simple("security", domain, "token", userid).toString());
				r.logic("ensureWeAreNotLoggedIn");
			} else
				send405(resp);
			super.after();
		} catch (Exception ex) {
			super.handleException(resp, ex);
			return;
		}
	}
	
	public void ensureWeAreNotLoggedIn(@Slot("token") RallavanSecurityToken token, @Slot("needed_new") boolean createdNew) throws GLSException {
		// Any token state other than EMPTY ends the flow here with a redirect to loginComplete,
		// and the return skips the GET/POST dispatch below.
		if (token != null && token.state() != CredState.EMPTY) {
			redirectTo(loginCompleteUrl);
			return;
		}
		// Three cases: no token with createdNew false calls setNewUserId; a token with createdNew
		// false loads generated_userid with the string false; when createdNew is true neither
		// branch runs.
		if (token == null && createdNew == false)
			this.setNewUserId();
		else if (!createdNew) {
			r.load("generated_userid", "false");
		}
		if (isGet())
			r.logic("generateLoginOptions");
		else if (isPost())
			r.logic("initiateLogin");
	}
	
	public void generateLoginOptions(Responder resp, @Slot("generated_userid") String newuserid) throws IOException, TemplateException, GLSException {
		te.sendResource(resp, "loginOptions.fm", new HashMap<String, Object>());
	}

	@GoingToBlock
	public void initiateLogin(Responder resp, @Slot("generated_userid") String newuserid) throws IOException, NotReadyException, DiscoveryException, MessageException, ConsumerException, GLSException {
		if (openid == null) {
			// Gotta give them that or we have no hope
			resp.setStatus(401);
			resp.setContentType("text/plain");
			resp.write("no openid provided", null);
			return;
		}

		logger.info("Attempting to associate with " + openid);
		// Both timeouts are 25000 milliseconds and are set on the consumer object itself, so they
		// stay in force for its later calls.
		consumer.setConnectTimeout(25000);
		consumer.setSocketTimeout(25000);
		int tries = 0;
		// perform discovery on the user-supplied identifier, retrying on socket timeouts
		List discoveries;
		// A YadisException caused by a socket timeout is retried: tries becomes 1, 2 and 3 on the
		// first three timeouts, and the fourth makes it 4, which exceeds 3 and rethrows, so
		// discovery runs at most four times. Any other cause is rethrown at once.
		while (true) {
			try {
				discoveries = consumer.discover(openid);
				break;
			} catch (YadisException ex) {
				logger.error(tries + "/3: Caught YadisException: " + ex + " trying to associate with " + openid);
				if (!(ex.getCause() instanceof SocketTimeoutException) || ++tries > 3)
					throw ex;
			}
		}

		// attempt to associate with the OpenID provider
		// and retrieve one service endpoint for authentication
		DiscoveryInformation discovered = consumer.associate(discoveries);

		// obtain a AuthRequest message to be sent to the OpenID provider
		AuthRequest authReq = consumer.authenticate(discovered, returnToUrl);

		if (!discovered.isVersion2()) {
			// Option 1: GET HTTP-redirect to the OpenID Provider endpoint
			// The only method supported in OpenID 1.x
			String destinationURL = authReq.getDestinationUrl(true);
			redirectTo(destinationURL);
		} else {
			// Option 2: HTML FORM Redirection (Allows payloads >2048
			// bytes)
			ContinuationWriter pw = new ContinuationWriter(resp);
			pw.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
			pw.write("<head>\n");
			pw.write("    <title>OpenID HTML FORM Redirection</title>\n");
			pw.write("</head>\n");
			// The onload script submits the form automatically; the Continue button below lets the
			// user submit it by hand when scripts do not run.
			pw.write("<body onload=\"document.forms['openid-form-redirection'].submit();\">\n");
			pw.write("    <form name=\"openid-form-redirection\" action=\"" + escapeHtml(authReq.getOPEndpoint())
					+ "\" method=\"post\" accept-charset=\"utf-8\">\n");

			Map pm = authReq.getParameterMap();
			Iterator keyit = pm.keySet().iterator();
			while (keyit.hasNext()) {
				Object key = keyit.next();
				Object value = pm.get(key);
				// Keys and values are escaped because they are placed inside double-quoted
				// attributes.
				pw.write("        <input type=\"hidden\" name=\"" + escapeHtml(key) + "\" value=\"" + escapeHtml(value) + "\"/>\n");
			}

			pw.write("<button type=\"submit\">Continue...</button>\n");
			pw.write("    </form>\n");
			pw.write("</body>\n");
			pw.write("</html>\n");
		}
		return;
	}

	/**
	 * Replaces the five characters that are special in HTML text and attributes with entities, so
	 * a"b<c becomes a&quot;b&lt;c; a null argument becomes the text null through String.valueOf.
	 */
	private static String escapeHtml(Object o) {
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


}
