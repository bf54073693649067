/*
 * Declares a credential with a string id that can be bound to an Identity.
 */
package org.rallavan.core.concepts;

public interface Credential {
	String id();
	void setIdentity(Identity id);
}
