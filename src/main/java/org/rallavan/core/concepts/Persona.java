/*
 * A persona with an id, whose fields are set as strings.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Persona {
	ZiId ziid();
	void setField(String field, String value);
}
