package org.rallavan.servlet.tda;

import java.net.HttpCookie;
import java.util.concurrent.TimeUnit;

/** The response to one request; it is sent when done() is called. */
public interface Responder {
	void setStatus(int status);
	void setContentType(String contentType);
	void setHeader(String name, String value);
	HttpCookie setCookie(String name, String value);
	void clearCookie(String name);
	void write(String text, Runnable whenWritten);
	void redirectTo(String url);
	void done();
	void setTimeout(String description, long n, TimeUnit unit);
}
