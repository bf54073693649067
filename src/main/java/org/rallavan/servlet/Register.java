/*
 * Lets a session choose how to register. GET renders registrationChoices.fm, and POST reads the
 * operation field to redirect either to the new user profile page or to the additional login page
 * for this userid. Other methods go to send405.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class Register extends Security {
	private String choice;
	private String newUserProfileUrl;
	private String additionalLoginUrl;

	public Register(@Param("rallavanUri") String rallavanUrl, @Param("random") IRandom random,
					@Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr,
					@Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
					@Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
		this.newUserProfileUrl = rallavanUrl + "/newUserProfile";
		// The trailing slash is kept so the userid can be appended directly; userid abc gives the
		// base plus /additionalLogin/abc.
		this.additionalLoginUrl = rallavanUrl + "/additionalLogin/";
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Only the operation field matters, and a later value of it replaces an earlier one.
		if (name.equals("operation"))
			choice = value;
	}
	
	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			if (isGet())
				r.logic("offerRegistrationChoices");
			else if (isPost())
				r.logic("handleRegistrationChoice");
			else
				r.logic("send405");
			super.after();
		} catch (Exception ex) {
			super.handleException(resp, ex);
			return;
		}
	}

	public void offerRegistrationChoices(Responder resp) throws IOException, TemplateException {
		te.sendResource(resp, "registrationChoices.fm", new HashMap<String, Object>());
	}
	
	public void handleRegistrationChoice(Responder resp) throws IOException {
		// The comparison is exact and case-sensitive; any other operation value, or none, sends no
		// redirect and writes nothing in this method.
		if ("New User".equals(choice))
			redirectTo(newUserProfileUrl);
		else if ("Additional Login".equals(choice))
			redirectTo(additionalLoginUrl + userid);
	}

}
