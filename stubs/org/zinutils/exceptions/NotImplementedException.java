// Stand-in for zinutils' NotImplementedException (the maker's utility library, not fetched).
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
		super("not implemented");
	}

	public NotImplementedException(String msg) {
		super(msg);
	}
}
