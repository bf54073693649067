/*
 * Makes ZiIds from type, host and kind: named, unique, or next in a sequence.
 */
package org.rallavan.intf;

public interface ZiIdFactory {
	ZiId simple(String type, String host, String kind, String name);
	ZiId unique(String type, String host, String kind);
	ZiId nextInSequence(String type, String host, String kind);
}
