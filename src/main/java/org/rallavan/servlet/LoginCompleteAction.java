/*
 * Finishes a login for GET requests. It reads the token secret and state stored for the session's
 * userid. A session still in REGISTERING state is sent to the register page. Otherwise the userid
 * and secret are returned both as X-Rallavan-Token and X-Rallavan-Secret response headers and in
 * the loginCompleted.fm page. Any other method is handed to send405.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.CredState;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class LoginCompleteAction extends Security {
	private final String registerUrl;

	public LoginCompleteAction(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random,
							   @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr,
							   @Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
							   @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		registerUrl = rallavanUrl + "/register";
	}

	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("createSessionWithUserRecordOrIndicateNotRegistered");
			else
				r.logic("send405");
			super.after();
		} catch (Exception ex) {
			super.handleException(resp, ex);
			return;
		}
	}

	public void createSessionWithUserRecordOrIndicateNotRegistered(Responder resp) throws GLSException {
		// The two store calls fill the slots named secret and state, which are the @Slot
		// parameters of handleTokenState, so the names here and there must stay the same.
		securityStore.getTokenSecret(r, "secret", userid);
		securityStore.getTokenState(r, "state", userid);
		r.logic("handleTokenState");
	}

	public void handleTokenState(Responder resp, @Slot("secret") String secret, @Slot("state") CredState state) throws IOException, TemplateException {
		logger.info("cred for the session is in state " + state);
		if (state == CredState.REGISTERING) {
			redirectTo(registerUrl);
		} else {
			logger.info("Sending back the cookie as the Rallavan Token header");
			resp.setHeader("X-Rallavan-Token", userid);
			resp.setHeader("X-Rallavan-Secret", secret);
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("userid", userid);
			model.put("secret", secret);
			te.sendResource(resp, "loginCompleted.fm", model);
		}
	}

}
