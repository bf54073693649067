package org.rallavan.openid.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;

/** A session token: its secret, how far it has come in signing in, and the credential and identity it is bound to. */
public class RallavanSecurityToken extends JVMFieldsContainerWrapper {
	public RallavanSecurityToken(FLEvalContext cx) {
		super(cx, "org.rallavan.openid.SecurityToken");
	}

	public String getToken() {
		return (String) get("token");
	}

	public String getSecret() {
		return (String) get("secret");
	}

	public ZiId getIdentity() {
		return (ZiId) get("identity");
	}

	public CredState state() {
		return CredState.valueOf((String) get("state"));
	}
}
