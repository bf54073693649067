/*
 * One entry of a secondary key, naming its target entity by an id string. ziid and pointsTo each
 * parse a string into a ZiId, and ziid returns null while no id is set.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.SecondaryKeyEntry;
import org.rallavan.intf.ZiId;

public class JVMSecondaryKeyEntry extends JVMFieldsContainerWrapper implements SecondaryKeyEntry {

	public JVMSecondaryKeyEntry(FLEvalContext cx) {
		super(cx, "_rallavan.SecondaryKeyEntry");
	}
	
	public JVMSecondaryKeyEntry(FLEvalContext cx, String pointsTo) {
		super(cx, "_rallavan.SecondaryKeyEntry");
		set("pointsTo", pointsTo);
	}

	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	/**
	 * Parses the stored string on every call rather than caching a ZiId.
	 */
	public ZiId pointsTo() {
		return ZiIdURI.fromString((String) get("pointsTo"));
	}

	@Override
	public String toString() {
		return "SecondaryKeyEntry[" + id() + "]";
	}
}
