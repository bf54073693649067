/*
 * Names where a request parameter comes from: query, post body or path.
 */
package org.rallavan.servlet.tda;

public enum ParameterSource {
	QUERY, POST, PATH
}
