/*
 * A named bench with an id; users are added as an identity and persona.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Bench {
	ZiId ziid();
	String name();
	void addUser(Identity id, Persona p);
}
