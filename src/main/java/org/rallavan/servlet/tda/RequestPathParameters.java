/*
 * Request processors that receive named values from the request path, as strings, integers or
 * doubles, and path segments.
 */
package org.rallavan.servlet.tda;

public interface RequestPathParameters {
	void stringValue(String name, String value, ParameterSource source);
	void integerValue(String name, int value, ParameterSource source);
	void doubleValue(String name, double value, ParameterSource source);
	void hasSegment(String segment);
}
