/*
 * Points at another stored entity by recording its class name and its id as a string; refersTo
 * parses that string back into a ZiId each time it is read.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.EntityReference;
import org.rallavan.intf.ZiId;

public class JVMEntityReference extends JVMFieldsContainerWrapper implements EntityReference {

	public JVMEntityReference(FLEvalContext cx) {
		super(cx, "_rallavan.EntityReference");
	}

	/**
	 * JVMIdentity.addCredential builds these with the credential's runtime class name and raw id
	 * string.
	 */
	public JVMEntityReference(FLEvalContext cx, String ofClz, String refersTo) {
		super(cx, "_rallavan.EntityReference");
		set("clz", ofClz);
		set("refersTo", refersTo);
	}
	
	public String clz() {
		return (String) get("clz");
	}
		
	public ZiId refersTo() {
		return ZiIdURI.fromString((String) get("refersTo"));
	}
	
	@Override
	public String toString() {
		return "EntityReference[" + refersTo() + "]"; 
	}
}
