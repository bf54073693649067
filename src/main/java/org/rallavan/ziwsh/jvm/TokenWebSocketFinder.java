/*
 * Stores each responder in a concurrent map under the string form of its token. find returns null
 * for an unknown token; otherwise it wraps the responder in an Entry that passes the unit and the
 * message to the broker. forget runs when a socket closes.
 */
package org.rallavan.ziwsh.jvm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;

/** The open websocket of each signed-in token, whose messages go to the broker. */
public class TokenWebSocketFinder implements WebSocketFinder {
	private final Map<String, WSResponder> responders = new ConcurrentHashMap<>();
	private final ZiwshServiceBroker broker;

	public TokenWebSocketFinder(@Param("broker") ZiwshServiceBroker broker) {
		this.broker = broker;
	}

	@Override
	public void remember(UnitOfWork uow, RallavanSecurityToken tok, String secret, WSResponder responder) {
		// The unit and the secret are not kept, and a later remember for the same token replaces
		// the earlier responder.
		responders.put(tok.getToken(), responder);
	}

	@Override
	public Entry find(RallavanSecurityToken tok) {
		WSResponder responder = responders.get(tok.getToken());
		// Entry.dispatch casts its unit to FLEvalContext, so any unit passed to it must also be
		// one.
		return responder == null ? null : (cx, msg) -> broker.dispatch((FLEvalContext) cx, responder, msg);
	}

	@Override
	public void forget(WSResponder responder) {
		// Searches the map by value, so the cost grows with the number of remembered sockets.
		responders.values().remove(responder);
	}
}
