/*
 * Base for building an ApplicationAssembly during a traversal. visitAssembly starts a new one with
 * the given name, visitProperty copies each property onto it, and leaveAssembly hands it to the
 * subclass's save. Calls must come in that order, since the other two use the assembly
 * visitAssembly made; without it they throw NullPointerException.
 */
package org.rallavan.services.uploader;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.assembly.ApplicationAssembly;
import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builds the ApplicationAssembly of a package as the compiler traverses its assembly, and saves it at the end. */
public abstract class BuildApplicationAssembly {
	protected static final Logger logger = LoggerFactory.getLogger("Rallavan");
	private final FLEvalContext cx;
	protected String aname;
	private ApplicationAssembly assembly;

	public BuildApplicationAssembly(FLEvalContext cx) {
		this.cx = cx;
	}

	protected abstract ContentObject get(String key);

	protected abstract void save(ApplicationAssembly assembly);

	public void visitAssembly(String name) {
		aname = name;
		assembly = new ApplicationAssembly(cx);
		assembly.set("name", name);
	}

	public void visitProperty(String name, String value) {
		assembly.set(name, value);
	}

	public void leaveAssembly() {
		logger.info("built assembly " + assembly);
		save(assembly);
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void traversalDone() throws Exception {
	}
}
