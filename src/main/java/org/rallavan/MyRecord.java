package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

/** The FLAS struct MyRecord: points to a user's own object of a type. */
public class MyRecord extends JVMFieldsContainerWrapper {
	public MyRecord(FLEvalContext cx) {
		super(cx, "org.rallavan.MyRecord");
	}

	public static Object eval(FLEvalContext cx, Object[] args) {
		MyRecord ret = new MyRecord(cx);
		ret.set("pointsTo", args[0]);
		return ret;
	}

	public Object _field_pointsTo(FLEvalContext cx, Object[] args) {
		return get("pointsTo");
	}
}
