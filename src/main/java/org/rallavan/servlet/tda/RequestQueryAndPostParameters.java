/*
 * Request processors that receive each query and form field as a string, together with where it
 * came from.
 */
package org.rallavan.servlet.tda;

public interface RequestQueryAndPostParameters {
	void stringValue(String name, String value, ParameterSource source);
}
