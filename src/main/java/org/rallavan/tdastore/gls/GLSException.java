/*
 * A checked exception that carries only a message; relation calls such as logic declare it.
 */
package org.rallavan.tdastore.gls;

@SuppressWarnings("serial")
public class GLSException extends Exception {
	public GLSException(String msg) {
		super(msg);
	}
}
