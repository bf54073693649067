/*
 * Wraps a security token as the unit of work, and asks the token for the user's identity on every
 * call instead of keeping its own copy.
 */
package org.rallavan.core;

import org.rallavan.intf.ZiId;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.openid.fl.RallavanSecurityToken;

public class ActualRallavanUOW implements RallavanUOW {
	private final RallavanSecurityToken tok;

	public ActualRallavanUOW(RallavanSecurityToken tok) {
		this.tok = tok;
	}

	public ZiId userIdentity() {
		return tok.getIdentity();
	}
}
