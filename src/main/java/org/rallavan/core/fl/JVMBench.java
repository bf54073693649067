/*
 * Bench kept in a fields container with a name and a "members" list of persona references; the
 * three-argument constructor fills both and assigns the bench its id.
 */
package org.rallavan.core.fl;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.Persona;
import org.rallavan.core.concepts.PersonaReference;
import org.rallavan.intf.ZiId;

public class JVMBench extends JVMFieldsContainerWrapper implements Bench {

	public JVMBench(FLEvalContext cx) {
		super(cx, "_rallavan.Bench");
	}

	/**
	 * addUser casts and appends to the members list with no null check, so this constructor
	 * creates it up front.
	 */
	public JVMBench(FLEvalContext cx, ZiId myid, String name) {
		this(cx);
		state.set("name", name);
		state.set("members", new ArrayList<>());
		provideID(myid.toString());
	}

	@Override
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@Override
	public String name() {
		return (String) get("name");
	}

	@Override
	public void addUser(Identity id, Persona p) {
		@SuppressWarnings("unchecked")
		List<PersonaReference> members = (List<PersonaReference>) state.get("members");
		// Only the two ids are kept, as strings; both the identity and the persona must already
		// have ids, since a null ziid() fails when the reference turns it into a string.
		members.add(new JVMPersonaReference(cx, id.ziid(), p.ziid()));
	}

}
