/*
 * Pairs an identity with a persona as one value.
 */
package org.rallavan.core.concepts;

public interface IdentityAndPersona {
	Identity identity();
	Persona persona();
}
