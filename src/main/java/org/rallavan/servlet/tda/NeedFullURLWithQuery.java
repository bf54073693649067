/*
 * Request processors that receive the request's whole URL, including its query string.
 */
package org.rallavan.servlet.tda;

public interface NeedFullURLWithQuery {
	void fullURLWithQuery(String url);
}
