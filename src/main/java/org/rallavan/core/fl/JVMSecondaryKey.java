/*
 * Secondary key definition kept in a fields container: a list of the field names it covers, plus
 * its own id parsed to a ZiId.
 */
package org.rallavan.core.fl;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.SecondaryKey;
import org.rallavan.intf.ZiId;

public class JVMSecondaryKey extends JVMFieldsContainerWrapper implements SecondaryKey {

	public JVMSecondaryKey(FLEvalContext cx) {
		super(cx, "_rallavan.SecondaryKey");
	}

	/**
	 * fields() later casts whatever is stored here to List<String> without checking the element
	 * types.
	 */
	public JVMSecondaryKey(FLEvalContext cx, List<String> fields) {
		this(cx);
		set("fields", fields);
	}
	
	/**
	 * Returns null until an id has been assigned.
	 */
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@SuppressWarnings("unchecked")
	public List<String> fields() {
		return (List<String>) get("fields");
	}

	@Override
	public String toString() {
		return "SecondaryKey[" + id() + "]";
	}
}
