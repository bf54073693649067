package org.rallavan.cbtxstore.gls;

/** Why a unit of work was rolled back. */
public class TxError {
	private final Throwable cause;

	public TxError(Throwable cause) {
		this.cause = cause;
	}

	@Override
	public String toString() {
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}
}
