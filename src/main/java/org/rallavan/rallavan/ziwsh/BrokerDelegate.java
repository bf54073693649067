/*
 * Bridges websocket events into relation-driven units of work. open and handle each tag the
 * context with the caller's host. Each then queues a relation that fetches the security token
 * stored under an id built from that host and the client's token. Each names a method of this
 * class to run once the relation is ready. rememberToken checks the secret and registers the
 * responder with the finder, and dispatchMessage routes each later message to the entry registered
 * for that token.
 */
package org.rallavan.rallavan.ziwsh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.core.ActualRallavanUOW;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

public class BrokerDelegate implements ZiwshListenerDelegate, RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("BrokerDelegate");
	private ZiIdFactory factory;

	public BrokerDelegate(@Param("idfactory") ZiIdFactory factory) {
		this.factory = factory;
		logger.info("Created a new BrokerDelegate");
	}
	
	@Override
	public void open(WebSocketFinder finder, EvalContext cx, String host, String token, String secret, WSResponder replyTo) {
		logger.info("opening websocket");
		replyTo.setDessication(token);
		try {
			GLUnitOfWork uow = (GLUnitOfWork)cx;
			// Removes every "rallavan." from the host, so "rallavan.example.com" becomes
			// "example.com"; the token id below is built from this stripped host.
			uow.trait(UOWHost.class, new UOWHost(host.replace("rallavan.", "")));

			// Load the security token
			ZiId id = factory.simple("security", uow.trait(UOWHost.class).host, "token", token);
			// The loaded finder and responder, the token and secret slots, and the fetched "tok"
			// slot become rememberToken's arguments; makeReady is called only after all of them
			// are set.
			Relation r = uow.relation(this);
			r.load(finder);
			r.load(replyTo);
			r.load("token", token);
			r.load("secret", secret);
			r.logic("rememberToken");
			r.get("tok", id.toString());
			uow.makeReady(r);
		} catch (Exception ex) {
			logger.error("Error", ex);
			return;
		}
	}
	
	/**
	 * A missing token or a secret unequal to the stored one closes the socket with a reason; only
	 * a match records the responder with the finder.
	 */
	public void rememberToken(WebSocketFinder finder, UnitOfWork uow, @Slot("token") String token, @Slot("tok") RallavanSecurityToken tok, @Slot("secret") String secret, WSResponder responder) {
		if (tok == null) {
			logger.error("there was no such token");
			responder.close("invalid token");
			return;
		}
		if (!secret.equals(tok.getSecret())) {
			logger.error("secret did not match for the token");
			responder.close("invalid secret");
			return;
		}
		
		logger.info("remembering responder " + responder + " for " + tok.getIdentity());
		finder.remember(uow, tok, secret, responder);
	}
	
	
	@Override
	public void handle(WebSocketFinder finder, EvalContext cx, String host, String token, WSResponder responder, String text) {
		try {
			GLUnitOfWork uow = (GLUnitOfWork)cx;
			uow.trait(UOWHost.class, new UOWHost(host.replace("rallavan.", "")));

			// Load the security token
			ZiId id = factory.simple("security", uow.trait(UOWHost.class).host, "token", token);
			Relation r = uow.relation(this);
			r.load(finder);
			r.load(responder);
			// The id is loaded as a slot as well as used to fetch the token, so dispatchMessage
			// also receives it.
			r.load("id", id.toString());
			r.load("message", text);
			r.logic("dispatchMessage");
			r.get("tok", id.toString());
			uow.makeReady(r);
		} catch (Exception ex) {
			logger.error("Error", ex);
			return;
		}
	}

	/**
	 * Throws when the token or its finder entry is missing; otherwise installs a RallavanUOW built
	 * from the token before dispatch, so the entry's work can read it from the unit of work.
	 */
	public void dispatchMessage(UnitOfWork uow, WebSocketFinder finder, @Slot("id") String id, @Slot("tok") RallavanSecurityToken tok, WSResponder responder, @Slot("message") String msg) {
		if (tok == null)
			throw new RuntimeException("no security token found");
		logger.info("token found for " + tok.getIdentity());
		WebSocketFinder.Entry e = finder.find(tok);
		if (e == null)
			throw new RuntimeException("There is no handler for the token");
		uow.trait(RallavanUOW.class, new ActualRallavanUOW(tok));
		e.dispatch(uow, msg);
	}
}
