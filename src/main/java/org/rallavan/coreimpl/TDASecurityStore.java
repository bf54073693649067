/*
 * Creates session tokens and answers questions about them inside the caller's unit of work. Each
 * lookup or bind adds a helper relation to that unit, which gets the token into slot "tok" and
 * runs one logic method. The method then either loads an answer into the caller's slot or updates
 * the token. Every token id is built from the unit's UOWHost trait, so that trait must be set
 * before any of these methods are called.
 */
package org.rallavan.coreimpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.function.Function;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.fl.JVMCredential;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

/** Session tokens, stored at security://HOST/token/TOKEN in the unit's storage. */
public class TDASecurityStore implements SecurityStore {
	private static final Logger logger = LoggerFactory.getLogger("Security");
	/**
	 * The 62 letters and digits from which tokens and secrets are drawn.
	 */
	private static final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final SecureRandom random = new SecureRandom();
	private final ZiIdFactory factory;

	public TDASecurityStore(@Param("idfactory") ZiIdFactory factory) {
		this.factory = factory;
	}

	private String tokenId(UnitOfWork uow, String token) {
		return factory.simple("security", uow.trait(UOWHost.class).host, "token", token).toString();
	}

	private String randomString(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	@Override
	public void newSessionToken(UnitOfWork uow, Relation r) {
		String token = randomString(24);
		RallavanSecurityToken tok = new RallavanSecurityToken((FLEvalContext) uow);
		tok.set("token", token);
		tok.set("secret", randomString(32));
		tok.set("state", CredState.EMPTY.name());
		// create fails if this id has already been written in the unit.
		r.create(tokenId(uow, token), tok);
		// Hands the new token to the caller's relation through its "new_userid" slot.
		r.load("new_userid", token);
	}

	/** Reads a token in the same unit and answers what fn makes of it (null if there is no token) in the slot. */
	public static class Lookup implements RelationHandler {
		private final Relation answerTo;
		private final String slot;
		private final Function<RallavanSecurityToken, Object> fn;

		Lookup(Relation answerTo, String slot, Function<RallavanSecurityToken, Object> fn) {
			this.answerTo = answerTo;
			this.slot = slot;
			this.fn = fn;
		}

		public void answer(@Slot("tok") RallavanSecurityToken tok) {
			// A missing token answers null without calling the function, so the caller's slot is
			// always filled and its logic can still run.
			answerTo.load(slot, tok == null ? null : fn.apply(tok));
		}
	}

	private void lookup(Relation r, String slot, String token, Function<RallavanSecurityToken, Object> fn) {
		UnitOfWork uow = r.unit();
		// The helper runs in the same unit, so it can see the unit's own uncommitted writes.
		Relation lr = uow.relation(new Lookup(r, slot, fn));
		lr.get("tok", tokenId(uow, token));
		logic(lr, "answer");
	}

	private static void logic(Relation r, String method) {
		try {
			r.logic(method);
			// makeReady comes after logic, because a relation created after the unit has started
			// stays not ready until then, and the unit would wait on it.
			r.makeReady();
		} catch (GLSException ex) {
			// Passes the checked GLSException on as an unchecked one.
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public void getTokenState(Relation r, String slot, String token) {
		lookup(r, slot, token, RallavanSecurityToken::state);
	}

	@Override
	public void getTokenSecret(Relation r, String slot, String token) {
		lookup(r, slot, token, RallavanSecurityToken::getSecret);
	}

	@Override
	public void getCredentialFor(Relation r, String slot, String token) {
		lookup(r, slot, token, tok -> tok.get("credential"));
	}

	@Override
	public void getIdentityFor(Relation r, String slot, String token) {
		lookup(r, slot, token, RallavanSecurityToken::getIdentity);
	}

	@Override
	public void getIdentity(Relation r, String slot, ZiId identity) {
		// Reads the identity's entity directly into the caller's slot, without a helper relation.
		r.get(slot, identity.toString());
	}

	/** Binds a token to a credential, or to an identity, and writes it back. */
	public static class Bind implements RelationHandler {
		private final String cred;
		private final ZiId identity;

		Bind(String cred, ZiId identity) {
			this.cred = cred;
			this.identity = identity;
		}

		/**
		 * The unit and the Relation parameter are filled by their types; the Relation is the
		 * helper relation itself, so the update below is recorded through it.
		 */
		public void bind(UnitOfWork uow, Relation r, @Slot("tok") RallavanSecurityToken tok, @Slot("cred") JVMCredential credential) {
			if (tok == null) {
				uow.fatalError(new RuntimeException("there is no session to bind"));
				return;
			}
			// An explicitly given identity wins; otherwise the credential's identity is used, or
			// null if there is neither.
			ZiId id = identity != null ? identity : credential != null ? credential.identity() : null;
			if (cred != null)
				tok.set("credential", cred);
			tok.set("identity", id);
			// With no identity the session is REGISTERING; with one it is WELLKNOWN.
			tok.set("state", (id == null ? CredState.REGISTERING : CredState.WELLKNOWN).name());
			logger.info("session is now " + tok.get("state") + " for " + cred + " " + id);
			r.update(tok.id(), tok);
		}
	}

	private void bind(UnitOfWork uow, String token, String cred, ZiId identity) {
		Relation r = uow.relation(new Bind(cred, identity));
		r.get("tok", tokenId(uow, token));
		if (cred != null)
			r.get("cred", factory.simple("security", uow.trait(UOWHost.class).host, "credential", URLEncoder.encode(cred, StandardCharsets.UTF_8)).toString());
		else
			r.load("cred", null);
		logic(r, "bind");
	}

	@Override
	public void bindSessionToCredential(UnitOfWork uow, String token, String cred) {
		bind(uow, token, cred, null);
	}

	@Override
	public void bindSessionToIdentity(UnitOfWork uow, String token, Identity identity) {
		bind(uow, token, null, identity.ziid());
	}

	@Override
	public void deleteToken(Relation r, String token) {
		// Recorded as a null write in the unit, which storage receives at commit.
		r.delete(tokenId(r.unit(), token));
	}
}
