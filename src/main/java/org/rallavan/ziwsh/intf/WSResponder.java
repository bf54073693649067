package org.rallavan.ziwsh.intf;

/** The client end of a websocket. */
public interface WSResponder {
	void setDessication(String token);
	void send(String text);
	void close(String reason);
}
