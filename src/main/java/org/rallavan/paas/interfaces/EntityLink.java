package org.rallavan.paas.interfaces;

/** A link between two ids, kept in a table by hash and range. */
public interface EntityLink {
	String table();
	String hash();
	String range();
}
