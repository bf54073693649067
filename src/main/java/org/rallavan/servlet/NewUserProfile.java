/*
 * Creates a user profile for a session whose credential is still being registered. GET shows the
 * userProfile.fm form. POST reads the session's credential state, refuses with 409 unless it is
 * REGISTERING, and fetches the credential the session wants. doRegistration then creates that
 * credential plus a new identity and persona, links them, binds the session to the identity and
 * redirects to loginComplete. Each step passes its results to the next through named slots, so
 * slot names and @Slot parameters must match.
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
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class NewUserProfile extends Security {
	private String pname;
	private final String loginCompleteUrl;

	public NewUserProfile(@Param("rallavanUri") String rallavanUri, @Param("random") IRandom random,
						  @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr,
						  @Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
						  @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		loginCompleteUrl = rallavanUri + "/loginComplete";
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only the profilename form field is kept; if it is absent pname stays null, and that null
		// is what doRegistration stores on the persona.
		if (name.equals("profilename"))
			pname = value;
	}

	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("offerProfileRegistrationForm");
			else if (isPost())
				r.logic("registerNewUser");
			else
				r.logic("send405");
			super.after();
		} catch (Exception ex) {
			super.handleException(resp, ex);
			return;
		}
	}

	public void offerProfileRegistrationForm(Responder resp) throws IOException, TemplateException {
		te.sendResource(resp, "userProfile.fm", new HashMap<String, Object>());
	}

	public void registerNewUser() throws IOException, NotReadyException, GLSException {
		securityStore.getTokenState(r, "state", userid);
		r.logic("handleTokenState");
	}

	public void handleTokenState(Responder resp, @Slot("state") CredState cs) throws IOException, NotReadyException, GLSException {
		// A null state also fails this check, so a session with no stored state gets the 409 too.
		if (cs != CredState.REGISTERING) {
			logger.info("cookie was not in registering state");
			resp.setStatus(409);
			resp.write("Cannot register a user who is already registered\n", null);
			return;
		}
		// go back to security store and pull out e.g. openid id URL
		securityStore.getCredentialFor(r, "desiredCred", userid);
		r.logic("doRegistration");
	}

	public void doRegistration(UnitOfWork uow, @Slot("desiredCred") String desiredCred) throws GLSException {
		logger.info("creating new credential for " + desiredCred);
		Credential cred = core.newCredential(uow, r, "cred", desiredCred);
		IdentityAndPersona ip = core.newIdentity(uow, r, "identity", "persona");
		Identity id = ip.identity();
		logger.info("have credential " + cred);
		logger.info("Have new identity " + id);
		// The credential and identity are linked in both directions before the credential is
		// saved, so the saved record already points at its identity.
		cred.setIdentity(id);
		id.addCredential((FLEvalContext) uow, cred);
		core.saveCredential(r, cred);
		securityStore.bindSessionToIdentity(uow, userid, id);
		ip.persona().setField("profilename", pname);
		// The url slot gets the same loginComplete address that the redirect uses.
		r.load("url", loginCompleteUrl);
		redirectTo(loginCompleteUrl);
	}

}
