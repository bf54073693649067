/*
 * Logs the session out for any request method: process does not check the method and always runs
 * logout, which clears the userid cookie and deletes the security token held for the current
 * userid.
 */
package org.rallavan.servlet;

import java.io.IOException;

import org.openid4java.consumer.ConsumerManager;
import org.rallavan.core.RallavanCore;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.IRandom;

public class Logout extends Security  {

	public Logout(@Param("random") IRandom random,
			  	  @Param("consumerManager") ConsumerManager consumer, @Param("txmanager") TxManager txmgr,
			  	  @Param("storage") TDAStorage storage, @Param("core") RallavanCore core,
				  @Param("securityStore") SecurityStore securityStore, @Param("templateEngine") TemplateEngine te, @Param("idfactory") ZiIdFactory factory) {
		super(random, consumer, txmgr, core, securityStore, te, factory);
	}

	public void process(Responder resp) throws IOException {
		super.before(resp);
		try {
			r.logic("logout");
			super.after();
		} catch (Exception ex) {
			super.handleException(resp, ex);
			return;
		}
	}

	public void logout(Responder resp) {
		// Clearing the cookie only affects the response; the stored token for userid is removed
		// separately by the next call.
		resp.clearCookie("userid");
		securityStore.deleteToken(r, userid);
	}

}
