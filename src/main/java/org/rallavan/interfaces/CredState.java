package org.rallavan.interfaces;

/** Where a session token stands in signing in. */
public enum CredState {
	EMPTY, REGISTERING, WELLKNOWN
}
