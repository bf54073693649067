/*
 * Identity kept in a fields container. It links to its credentials through a list of entity
 * references and exposes the ids of a root persona and a personal arena read from its state.
 */
package org.rallavan.core.fl;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.EntityReference;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;

public class JVMIdentity extends JVMFieldsContainerWrapper implements Identity {
	public final Logger logger = LoggerFactory.getLogger("Rallavan");
	
	public JVMIdentity(FLEvalContext cx) {
		super(cx, "_rallavan.Identity");
	}

	@Override
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addCredential(FLEvalContext cx, Credential cred) {
		// The list is created on the first credential. Each add appends a new reference with no
		// duplicate check, so adding the same credential twice stores two entries.
		if (state.get("credentials") == null)
			state.set("credentials", new ArrayList<>());
		((List<EntityReference>) state.get("credentials")).add(new JVMEntityReference(cx, cred.getClass().getName(), cred.id()));
	}

	/**
	 * This getter and getPersonalArena cast the stored values to ZiId, so those fields must hold
	 * ZiId objects rather than id strings.
	 */
	public ZiId getRootPersona() {
		return (ZiId) this.get("rootPersona");
	}

	public ZiId getPersonalArena() {
		return (ZiId) this.get("personalArena");
	}
	
	@Override
	public String toString() {
		return "Identity[" + id() + "]";
	}
}
