/*
 * Request processors that are told the request's HTTP method name.
 */
package org.rallavan.server.tda;

public interface RequestMethod {
	void requestMethod(String methodName);
}
