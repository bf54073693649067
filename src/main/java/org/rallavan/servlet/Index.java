/*
 * Renders the index page for GET requests. The request-method, cookie and header callbacks must
 * run before process, because process only reads what they stored: whether the method was GET, the
 * token cookie and the X-Rallavan-Host header, which go into the index.fm model as token and
 * remote. Other methods get 405, and any exception becomes a plain-text 500 naming this class.
 */
package org.rallavan.servlet;

import java.io.PrintWriter;
import java.util.HashMap;

import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.Param;

public class Index implements RequestProcessor, RequestMethod, CookieAware, ProvideHeaders {
	private TemplateEngine te;
	private boolean isGet;
	private String token;
	private String host;

	public Index(@Param("templateEngine") TemplateEngine te) {
		this.te = te;
	}

	@Override
	public String[] cookiesWanted() {
		return new String[] { "token" };
	}

	@Override
	public void cookie(String name, String value) {
		if (name.equals("token"))
			token = value;
	}

	@Override
	public void requestMethod(String methodName) {
		// The comparison is exact, so only the upper-case GET renders the page.
		isGet = methodName.equals("GET");
	}

	@Override
	public void header(String name, String value) {
		// Header names are matched ignoring case, while the cookie name above is matched exactly.
		if (name.equalsIgnoreCase("X-Rallavan-Host"))
			host = value;
	}

	@Override
	public void process(Responder resp) throws Exception {
		try {
			if (isGet) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("token", token);
				map.put("remote", host);
				te.sendResource(resp, "index.fm", map);
			} else {
				resp.setStatus(405);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			resp.setStatus(500);
			resp.setContentType("text/plain");
			new PrintWriter(new BackwardsCompatibleBlockingWriter(resp)).println("internal error in " + this.getClass().getSimpleName());
		}
	}

}
