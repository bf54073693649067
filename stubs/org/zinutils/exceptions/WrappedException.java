// Stand-in for zinutils' WrappedException (the maker's utility library, not fetched): carries a checked exception as a RuntimeException.
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {
	private WrappedException(Throwable t) {
		super(t);
	}

	public static RuntimeException wrap(Throwable t) {
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		return new WrappedException(t);
	}
}
