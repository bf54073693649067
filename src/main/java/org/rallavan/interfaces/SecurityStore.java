package org.rallavan.interfaces;

import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;

/** Session tokens and the credentials they are bound to; each getter loads its answer into a slot of the relation. */
public interface SecurityStore {
	void newSessionToken(UnitOfWork uow, Relation r);
	void getTokenState(Relation r, String slot, String token);
	void getTokenSecret(Relation r, String slot, String token);
	void getCredentialFor(Relation r, String slot, String token);
	void getIdentityFor(Relation r, String slot, String token);
	void getIdentity(Relation r, String slot, ZiId identity);
	void bindSessionToCredential(UnitOfWork uow, String token, String cred);
	void bindSessionToIdentity(UnitOfWork uow, String token, Identity identity);
	void deleteToken(Relation r, String token);
}
