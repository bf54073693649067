/*
 * Handles the browser's return from the OpenID provider on GET. The full request URL and every
 * request parameter are recorded by the callbacks before process runs. handleOpenID2Callback then
 * verifies them with the consumer, retrying with https when an http URL fails. On success the
 * session is bound to the identity the provider asserted and redirected to loginComplete; on
 * failure it gets 403.
 */
package org.rallavan.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.openid4java.association.AssociationException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.MessageException;
import org.openid4java.message.ParameterList;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GoingToBlock;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class OpenIdCallbackAction extends Security implements NeedFullURLWithQuery {
	/**
	 * Holds each request parameter as a one-element array, the shape ParameterList's constructor
	 * takes; a repeated name keeps only its last value.
	 */
	private final Map<String, String[]> map = new HashMap<>();
	private String fullUrl;
	private final String loginCompleteUrl;

	public OpenIdCallbackAction(@Param("rallavanUri") String rallavanUri, @Param("random") IRandom random,
								@Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmanager,
								@Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
								@Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmanager, core, securityStore, te, factory);
		loginCompleteUrl = rallavanUri + "/loginComplete";
	}


	@Override
	public void fullURLWithQuery(String url) {
		// Verification compares this full URL, query included, against the return_to the provider
		// sent back.
		fullUrl = url;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		map.put(name, new String[] { value });
	}

	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("handleOpenID2Callback");
			else // Nothing else is allowed
				r.logic("send405");
			super.after();
		} catch (Exception ex) {
			super.handleException(resp, ex);
			return;
		}
	}

	@GoingToBlock
	public void handleOpenID2Callback(Responder resp) throws IOException, MessageException, DiscoveryException, AssociationException, NotReadyException {
		ParameterList responseparams = new ParameterList(map);
		logger.info("OpenID2Callback called with " + map);
		VerificationResult verification;
		Identifier verified;
		// verify the response; ConsumerManager needs to be the same
		// (static) instance used to place the authentication request
		synchronized (consumer) {
			logger.info("verifying that " + responseparams.getParameterValue("openid.return_to") + " matches " + fullUrl);
			verification = consumer.verify(fullUrl, responseparams, null);
			// examine the verification result and extract the verified
			// identifier
			verified = verification.getVerifiedId();
			if (verified == null) {
				if (fullUrl.startsWith("http:")) {
					String httpsUrl = "https" + fullUrl.substring(4);
					logger.info("Auth failed with http; trying again with https");
					verification = consumer.verify(httpsUrl, responseparams, null);
					verified = verification.getVerifiedId();
				}
			}
		}
		if (verified == null) {
			resp.setStatus(403);
			resp.write("<html><body>Login failed because verification failed.  Really?</body></html>", null);
		} else {
			logger.info("verified user " + verified);
			AuthSuccess authSuccess = (AuthSuccess)verification.getAuthResponse();
			// The credential bound to the session is the identity from the provider's success
			// message, not the verified identifier logged above.
			String cred = authSuccess.getIdentity();
			logger.info("Decided credential was for " + cred);
			securityStore.bindSessionToCredential(uow, userid, cred);
			redirectTo(loginCompleteUrl);
		}
	}

}
