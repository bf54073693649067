/*
 * Receives a websocket's opening, with host, token and secret, and then its text messages.
 */
package org.rallavan.ziwsh.intf;

public interface ZiwshListenerDelegate {
	void open(WebSocketFinder finder, EvalContext cx, String host, String token, String secret, WSResponder replyTo);
	void handle(WebSocketFinder finder, EvalContext cx, String host, String token, WSResponder responder, String text);
}
