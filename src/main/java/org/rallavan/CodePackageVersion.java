/*
 * Holds a FLAS CodePackageVersion as named fields. eval fills three fields from its arguments, and
 * each _field_ method reads one field back by name.
 */
package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

/** The FLAS struct CodePackageVersion: one version of a code package, with its files and what it uses. */
public class CodePackageVersion extends JVMFieldsContainerWrapper {
	public CodePackageVersion(FLEvalContext cx) {
		super(cx, "org.rallavan.CodePackageVersion");
	}

	/**
	 * Arguments are positional: args[0] is packageName, args[1] is version and args[2] is sources.
	 * Fewer than three throws ArrayIndexOutOfBoundsException.
	 */
	public static Object eval(FLEvalContext cx, Object[] args) {
		CodePackageVersion ret = new CodePackageVersion(cx);
		ret.set("packageName", args[0]);
		ret.set("version", args[1]);
		ret.set("sources", args[2]);
		return ret;
	}

	/**
	 * livejs, flim, flascklib, dependencies and modules are read here but not set by eval.
	 */
	public Object _field_livejs(FLEvalContext cx, Object[] args) {
		return get("livejs");
	}

	public Object _field_flim(FLEvalContext cx, Object[] args) {
		return get("flim");
	}

	public Object _field_flascklib(FLEvalContext cx, Object[] args) {
		return get("flascklib");
	}

	public Object _field_dependencies(FLEvalContext cx, Object[] args) {
		return get("dependencies");
	}

	public Object _field_modules(FLEvalContext cx, Object[] args) {
		return get("modules");
	}
}
