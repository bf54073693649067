/*
 * Holds a FLAS CodePackage as named fields; eval builds one from positional arguments and each
 * _field_ method reads one field back by name.
 */
package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

/** The FLAS struct CodePackage: a package of code, by name. */
public class CodePackage extends JVMFieldsContainerWrapper {
	public CodePackage(FLEvalContext cx) {
		super(cx, "org.rallavan.CodePackage");
	}

	/**
	 * Sets only name and version, from args[0] and args[1].
	 */
	public static Object eval(FLEvalContext cx, Object[] args) {
		CodePackage ret = new CodePackage(cx);
		ret.set("name", args[0]);
		ret.set("version", args[1]);
		return ret;
	}

	public Object _field_latestVersion(FLEvalContext cx, Object[] args) {
		return get("latestVersion");
	}
}
