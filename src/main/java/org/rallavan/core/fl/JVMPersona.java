/*
 * Persona kept in a fields container. A persona derived from another records the base persona's id
 * string under "_basePersona", and setField writes any named string field.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Persona;
import org.rallavan.intf.ZiId;

public class JVMPersona extends JVMFieldsContainerWrapper implements Persona {

	public JVMPersona(FLEvalContext cx) {
		super(cx, "_rallavan.Persona");
	}
	
	/**
	 * The base persona must already have an id, because its ziid() is turned into a string here.
	 */
	public JVMPersona(FLEvalContext cx, Persona basePersona) {
		super(cx, "_rallavan.Persona");
		set("_basePersona", basePersona.ziid().toString());
	}
	
	@Override
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@Override
	public void setField(String field, String value) {
		set(field, value);
	}

}
