/*
 * Gets, sets and tests named fields of a container that has an id.
 */
package org.rallavan.ziwsh.intf;

public interface FieldsContainerWrapper {
	Object get(String field);
	void set(String field, Object value);
	boolean has(String field);
	String id();
}
