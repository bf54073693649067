/*
 * Reference to an identity acting as a persona: both ids are stored as strings and parsed back to
 * ZiId each time they are read.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.PersonaReference;
import org.rallavan.intf.ZiId;

public class JVMPersonaReference extends JVMFieldsContainerWrapper implements PersonaReference {

	public JVMPersonaReference(FLEvalContext cx) {
		super(cx, "_rallavan.PersonaReference");
	}
	
	/**
	 * JVMBench.addUser creates one of these per member; both ids must be non-null because toString
	 * is called on them.
	 */
	public JVMPersonaReference(FLEvalContext cx, ZiId identity, ZiId persona) {
		super(cx, "_rallavan.PersonaReference");
		set("identity", identity.toString());
		set("persona", persona.toString());
	}

	public ZiId identity() {
		return ZiIdURI.fromString((String) get("identity"));
	}

	public ZiId persona() {
		return ZiIdURI.fromString((String) get("persona"));
	}

	@Override
	public String toString() {
		// Produces text like PersonaReference[identity:persona], using the parsed ids.
		return "PersonaReference[" + identity() + ":" + persona() + "]";
	}
}
