/*
 * Declares core operations that create identities and credentials into named relation slots within
 * a unit of work, and that save a credential.
 */
package org.rallavan.core;

import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;

public interface RallavanCore {
	Credential newCredential(UnitOfWork uow, Relation r, String slot, String cred);
	void saveCredential(Relation r, Credential cred);
	IdentityAndPersona newIdentity(UnitOfWork uow, Relation r, String idSlot, String personaSlot);
}
