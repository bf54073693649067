// Stand-in for zinutils' InvalidUsageException (the maker's utility library, not fetched).
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class InvalidUsageException extends RuntimeException {
	public InvalidUsageException(String msg) {
		super(msg);
	}
}
