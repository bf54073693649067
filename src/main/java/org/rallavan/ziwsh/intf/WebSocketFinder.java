/*
 * Maps each security token to the websocket it is using, so that messages can later be dispatched
 * to that token's socket within a given unit of work.
 */
package org.rallavan.ziwsh.intf;

import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.UnitOfWork;

/** Remembers the websocket of each signed-in token. */
public interface WebSocketFinder {
	interface Entry {
		void dispatch(UnitOfWork uow, String msg);
	}

	void remember(UnitOfWork uow, RallavanSecurityToken tok, String secret, WSResponder responder);
	Entry find(RallavanSecurityToken tok);
	void forget(WSResponder responder);
}
