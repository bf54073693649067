/*
 * Opens a websocket to the test server with the token and secret that a browser sign-in returns,
 * and turns each whole text message into a JSONObject on a queue. The handler method numbers every
 * handler it makes, and call sends one request and then drains the queue. It keeps only the
 * replies whose handler number matches the newest handler, so a call's handler argument must be
 * the last one made.
 */
package org.rallavan.ziwsh;

import static org.junit.Assert.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.rallavan.servlet.ServerFixture;
import org.rallavan.servlet.ServerFixture.Browser;

/** A websocket client of the services, signed in as a user of the domain "localhost". */
public class WSClient implements WebSocket.Listener {
	/**
	 * Filled on the websocket's listener thread by onText and drained by call, which polls it with
	 * a timeout.
	 */
	public final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
	public final CompletableFuture<String> closed = new CompletableFuture<>();
	/**
	 * Holds the fragments of a message until the fragment marked last arrives.
	 */
	private final StringBuilder partial = new StringBuilder();
	private final WebSocket ws;
	private int handlers;

	public WSClient(String token, String secret) throws Exception {
		String uri = ServerFixture.base.replace("http://rallavan.", "ws://") + "/ws?token=" + token + "&secret=" + secret;
		// If the handshake takes longer than 5 seconds, get throws and the constructor fails.
		ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(uri), this).get(5, TimeUnit.SECONDS);
	}

	public static WSClient signIn(String user) throws Exception {
		Browser b = new Browser().login(user).expect(200, null);
		return new WSClient(b.header("X-Rallavan-Token"), b.header("X-Rallavan-Secret"));
	}

	@Override
	public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
		partial.append(data);
		if (last) {
			messages.add(new JSONObject(partial.toString()));
			partial.setLength(0);
		}
		// The java.net.http WebSocket delivers only as many messages as were requested, so without
		// this call no further messages arrive.
		ws.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
		closed.complete(reason);
		return null;
	}

	/** A new handler of the contract for the call's arguments. */
	public JSONObject handler(String contract) {
		// Numbering starts at 1 because of the pre-increment, so handler("X") first gives
		// {"_handler":1,"_contract":"org.rallavan.X"}.
		return new JSONObject().put("_handler", ++handlers).put("_contract", (contract.equals("IdempotentHandler") ? "org.rallavan.ziwsh.intf." : "org.rallavan.") + contract);
	}

	public static JSONObject object(String type, Object... fields) {
		JSONObject ret = new JSONObject().put("_type", type);
		// Fields come as name, value pairs, and an odd count makes fields[i + 1] run past the end.
		for (int i = 0; i < fields.length; i += 2)
			ret.put((String) fields[i], fields[i + 1]);
		return ret;
	}

	/** Calls the method of the contract, then gathers what comes to its handler (the last one made) until it is told until, or failure. */
	public List<JSONObject> call(String contract, String method, String until, Object... args) throws Exception {
		// Waiting for the send to finish before reading the queue keeps replies to this request
		// from being read before it is sent.
		ws.sendText(new JSONObject().put("contract", "org.rallavan." + contract).put("method", method).put("args", new JSONArray(args)).toString(), true).get();
		List<JSONObject> ret = new ArrayList<>();
		while (true) {
			JSONObject m = messages.poll(10, TimeUnit.SECONDS);
			// An empty queue for 10 seconds fails the test and lists the replies gathered so far.
			assertNotNull("no answer to " + method + " after " + ret, m);
			// An error message fails the call whatever handler it names.
			if (m.has("error"))
				throw new AssertionError("unexpected " + m);
			// optInt reads a missing "handler" as 0, so once a handler has been made, messages
			// without one are skipped.
			if (m.optInt("handler") != handlers)
				continue; // a repeated answer to an earlier call: idempotent handlers may be told again
			ret.add(m);
			// A failure reply is kept in the returned list before the method returns.
			if (m.getString("method").equals(until) || m.getString("method").equals("failure"))
				return ret;
		}
	}

	public static List<String> methods(List<JSONObject> replies) {
		List<String> ret = new ArrayList<>();
		for (JSONObject m : replies)
			ret.add(m.getString("method"));
		return ret;
	}

	public static JSONObject arg(List<JSONObject> replies, String method) {
		// Throws NoSuchElementException if no reply has the method, and otherwise gives the first
		// argument of the first such reply.
		return replies.stream().filter(m -> m.getString("method").equals(method)).findFirst().orElseThrow().getJSONArray("args").getJSONObject(0);
	}
}
