package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

/** The FLAS struct PendingDomain: a domain that has been asked for and awaits its owner's proof. */
public class PendingDomain extends JVMFieldsContainerWrapper {
	public PendingDomain(FLEvalContext cx) {
		super(cx, "org.rallavan.PendingDomain");
	}

	public static Object eval(FLEvalContext cx, Object[] args) {
		PendingDomain ret = new PendingDomain(cx);
		ret.set("domain", args[0]);
		ret.set("userid", args[1]);
		ret.set("token", args[2]);
		return ret;
	}

	public Object _field_domain(FLEvalContext cx, Object[] args) {
		return get("domain");
	}

	public Object _field_userid(FLEvalContext cx, Object[] args) {
		return get("userid");
	}

	public Object _field_token(FLEvalContext cx, Object[] args) {
		return get("token");
	}
}
