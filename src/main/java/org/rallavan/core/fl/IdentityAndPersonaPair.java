/*
 * Holds an identity and a persona in final fields and returns them exactly as given; neither
 * constructor argument is checked, so either may be null.
 */
package org.rallavan.core.fl;

import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.concepts.Persona;

public class IdentityAndPersonaPair implements IdentityAndPersona {
	private final Identity identity;
	private final Persona persona;

	public IdentityAndPersonaPair(Identity id, Persona p) {
		identity = id;
		persona = p;
	}

	@Override
	public Identity identity() {
		return identity;
	}

	@Override
	public Persona persona() {
		return persona;
	}

}
