/*
 * Creates and stores the server's core records: credentials, and new identities with their root
 * persona, personal arena and a "me" bench. Each method casts the unit of work to GLUnitOfWork to
 * read its host, draws ids from the id factory, creates the objects in the given Relation and
 * loads them into named slots. A non-embedded server registers itself as the single static
 * instance, which destroy clears.
 */
package org.rallavan.coreimpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.fl.IdentityAndPersonaPair;
import org.rallavan.core.fl.IdentityOnBench;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMBench;
import org.rallavan.core.fl.JVMCredential;
import org.rallavan.core.fl.JVMIdentity;
import org.rallavan.core.fl.JVMPersona;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

public class RallavanServer implements RallavanCore {
	private final Logger logger = LoggerFactory.getLogger("Rallavan");
	/**
	 * Set by the first non-embedded constructor; a second one throws until destroy resets it to
	 * null.
	 */
	public static RallavanServer instance;
	private ZiIdFactory factory;
	
	public RallavanServer(@Param("idfactory") ZiIdFactory factory) {
		this(factory, false);
	}


	/**
	 * Embedded servers skip the singleton check, so any number may coexist with the registered
	 * instance.
	 */
	public RallavanServer(ZiIdFactory factory, boolean embedded) {
		this.factory = factory;
		if (!embedded) {
    		if (instance != null)
    			throw new RuntimeException("Multiple RallavanServer instances created");
    		instance = this;
		}
	}

	public Credential newCredential(UnitOfWork uow, Relation r, String slot, String cred) {
		GLUnitOfWork zu = (GLUnitOfWork) uow;
		try {
			// The credential string is URL-encoded so it can form the last part of the id.
			ZiId id = factory.simple("security", zu.trait(UOWHost.class).host, "credential", URLEncoder.encode(cred, "UTF-8"));
			logger.info("creating credential for " + cred + " with id " + id);
			JVMCredential obj = new JVMCredential(zu);
			obj.setName(cred);
			r.load(slot, obj);
			r.create(id.toString(), obj);
			return obj;
		} catch (UnsupportedEncodingException e) {
			// The unit of work is marked failed before the exception is rethrown wrapped, so the
			// caller also sees it.
			zu.fatalError(e);
			throw WrappedException.wrap(e);
		}
	}
	
	public void saveCredential(Relation r, Credential cred) {
		r.update(cred.id(), cred);
	}

	public IdentityAndPersona newIdentity(UnitOfWork uow, Relation r, String idSlot, String personaSlot) {
		GLUnitOfWork zu = (GLUnitOfWork) uow;
		String host = zu.trait(UOWHost.class).host;
		ZiId identityID = factory.nextInSequence("rallavan", host, "identity");
		logger.info("creating new identity " + identityID);
		ZiId personaID = factory.nextInSequence("rallavan", host, "persona");
		logger.info("creating new persona " + personaID);
		ZiId arenaID = factory.nextInSequence("data", host, "arena");
		logger.info("creating new personal arena " + arenaID);
		JVMPersona persona = new JVMPersona(zu);
		JVMIdentity identity = new JVMIdentity(zu);
		JVMArena arena = new JVMArena(zu);
		// The bench id is derived from the arena id by switching its type to "bench" and appending
		// "me".
		ZiId benchID = ((ZiIdURI)arenaID).makeType("bench").append("me");
		JVMBench bench = new JVMBench(zu, benchID, "me");
		bench.provideID(bench.id());
		arena.addBench(bench);
		identity.set("rootPersona", personaID);
		identity.set("personalArena", arenaID);
		r.create(identityID.toString(), identity);
		r.create(personaID.toString(), persona);
		r.create(arenaID.toString(), arena);
		// Links the identity to its bench with the root persona, after all three records are
		// created.
		r.link(new IdentityOnBench(identityID, bench.ziid(), personaID));
		r.load(idSlot, identity);
		r.load(personaSlot, persona);
		return new IdentityAndPersonaPair(identity, persona);
	}

	public void getPersona(Relation r, String slot, ZiId rootPersona) {
		r.get(slot, rootPersona.toString());
	}
	
	/**
	 * Clears the static instance so another non-embedded server can be constructed.
	 */
	public static void destroy() {
		instance = null;
	}
}
