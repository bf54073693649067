/*
 * Request processors that name the cookies they want, and receive each one that is present.
 */
package org.rallavan.servlet.tda;

public interface CookieAware {
	String[] cookiesWanted();
	void cookie(String name, String value);
}
