/*
 * Declares an identity: its ZiId, its personal arena, and a way to add credentials.
 */
package org.rallavan.core.concepts;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.intf.ZiId;

public interface Identity {
	ZiId ziid();
	ZiId getPersonalArena();
	void addCredential(FLEvalContext cx, Credential cred);
}
