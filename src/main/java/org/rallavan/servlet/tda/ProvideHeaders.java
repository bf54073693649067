/*
 * Request processors that receive every request header field, one call per field.
 */
package org.rallavan.servlet.tda;

public interface ProvideHeaders {
	void header(String name, String value);
}
