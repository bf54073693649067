/*
 * Handles a second login that merges a fresh login token into an existing user. A GET gives the
 * request a new user token and, once the generated_userid slot exists, sends the spawnLogin.fm
 * page. A POST takes the "old" token from the parameters and attaches a new credential for it to
 * the identity of the current, already registered token, then redirects to the login-complete
 * page. Each step is a logic method queued on the relation r by name and runs with the slot values
 * it declares, so the order of securityStore lookups and r.logic calls defines the chain.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;

import org.flasck.jvm.FLEvalContext;
import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.utils.IRandom;

public class AdditionalLogin extends Security implements RequestPathParameters {
	/**
	 * Token given by the "old" request parameter; it stays null if none was sent, and
	 * handleNewState answers that case with 404.
	 */
	private String old;
	private final String loginCompleteUrl;

	public AdditionalLogin(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random, @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr, @Param("storage") TDAStorage storage, @Param("core") RallavanCore core, @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		this.loginCompleteUrl = rallavanUrl + "/loginComplete";
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only "old" is recorded; any other string parameter is ignored.
		if (name.equals("old"))
			this.old = value;
	}

	public void process(Responder resp) throws IOException, GLSException {
		super.before(resp);
		try {
			// This only picks which logic step to queue; super.after() runs only if queueing did
			// not throw, and otherwise the exception goes to handleException.
			if (isGet())
				r.logic("forkAdditionalLogin");
			else if (isPost())
				r.logic("joinUsers");
			else
				r.logic("send405");
			super.after();
		} catch (Exception ex) {
			super.handleException(resp, ex);
		}
	}
	
	/** Creates a new user token and then sends back the page to spawn a further login.
	 *
	 * @param resp the response to send back to
	 */
	public void forkAdditionalLogin(Responder resp) throws IOException, TemplateException, GLSException {
		setNewUserId();
		r.logic("sendResourceAfterGeneratingCookie");
	}
	
	/**
	 * The generated_userid slot is not used in the body; declaring it ties this step to the value
	 * that setNewUserId produces.
	 */
	public void sendResourceAfterGeneratingCookie(Responder resp, @Slot("generated_userid") String dependencyOnGeneratingCookie) throws IOException, TemplateException {
		te.sendResource(resp, "spawnLogin.fm", new HashMap<String,Object>());
	}
	
	/** Joins the current user with the one passed in as "old"; starts by checking the state of the current user token.
	 * 
	 * @param resp the response to send back to
	 */
	public void joinUsers(Responder resp) throws IOException, NotReadyException, GLSException {
		securityStore.getTokenState(r, "newstate", userid);
		r.logic("handleNewState");
	}

	/**
	 * Rejects with 409 unless the current token is WELLKNOWN, and with 404 if old is null or
	 * empty; only then are the old-token lookups queued.
	 */
	public void handleNewState(Responder resp, @Slot("newstate") CredState cs) throws IOException, NotReadyException, GLSException {
		if (cs != CredState.WELLKNOWN) {
			logger.info("cookie was not registered");
			resp.setStatus(409);
			resp.write("Cannot join to a user who is not registered\n", null);
			return;
		}
		
		if (old == null || old.length() < 1) {
			logger.info("no valid session id was passed in as argument to join");
			resp.setStatus(404);
			return;
		}
		
		// handleOldState needs the oldstate and identityId slots, and doTheJoin needs desiredCred
		// and identity; the identity slot is loaded only by handleOldState once the old token is
		// REGISTERING.
		securityStore.getTokenState(r, "oldstate", old);
		r.logic("handleOldState");
		securityStore.getCredentialFor(r, "desiredCred", old);
		securityStore.getIdentityFor(r, "identityId", userid);
		r.logic("doTheJoin");
	}

	/**
	 * Rejects with 409 unless the old token is still REGISTERING; on success it fetches the old
	 * token's credential into oldCred and the full Identity for identityId, which doTheJoin
	 * consumes.
	 */
	public void handleOldState(Responder resp, @Slot("oldstate") CredState oldState, @Slot("identityId") ZiId identityId) throws IOException, NotReadyException {
		if (oldState != CredState.REGISTERING) {
			logger.info("pending token was not in registering state");
			resp.setStatus(409);
			resp.write("Cannot register a user who is already registered\n", null);
			return;
		}

		securityStore.getCredentialFor(r, "oldCred", old);
		securityStore.getIdentity(r, "identity", identityId);
	}

	/**
	 * Builds a new credential from the old token's credential value and links it to the current
	 * identity in both directions. It writes both back through the relation, then redirects; any
	 * failure goes to handleException instead of propagating.
	 */
	public void doTheJoin(UnitOfWork uow, Relation r, Responder resp, @Slot("desiredCred") String desiredCred, @Slot("identity") Identity id) throws IOException {
		try {
			Credential cred = core.newCredential(uow, r, "newCred", desiredCred);
			logger.info("Have existing credential " + cred);
			logger.info("Have existing identity " + id.ziid());
			cred.setIdentity(id);
			id.addCredential((FLEvalContext) uow, cred);
			r.update(cred.id(), cred);
			r.update(id.ziid().toString(), id);
			redirectTo(loginCompleteUrl);
		} catch (Exception ex) {
			this.handleException(resp, ex);
		}
	}
	
	@Override
	public void hasSegment(String segment) {
		throw new NotImplementedException(); // we don't expect path segments
	}
	
	@Override
	public void integerValue(String name, int value, ParameterSource source) {
		throw new NotImplementedException(); // we don't expect integers
	}
	
	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
		throw new NotImplementedException(); // we don't expect doubles
	}
	
}
