package org.rallavan.ziwsh.jvm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.openid.fl.RallavanSecurityToken;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;

/** The websocket of each signed-in token, whose messages go to the broker. */
public class TokenWebSocketFinder implements WebSocketFinder {
	private final Map<String, Entry> entries = new ConcurrentHashMap<>();
	private final ZiwshServiceBroker broker;

	public TokenWebSocketFinder(@Param("broker") ZiwshServiceBroker broker) {
		this.broker = broker;
	}

	@Override
	public void remember(UnitOfWork uow, RallavanSecurityToken tok, String secret, WSResponder responder) {
		entries.put(tok.getToken(), (cx, msg) -> broker.dispatch((FLEvalContext) cx, responder, msg));
	}

	@Override
	public Entry find(RallavanSecurityToken tok) {
		return entries.get(tok.getToken());
	}
}
