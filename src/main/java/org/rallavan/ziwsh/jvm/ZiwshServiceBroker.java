/*
 * Calls the registered service's public (FLEvalContext, Object[]) method named in the message,
 * with the decoded args. Handler references among the args become proxies whose calls go back to
 * the same client. Exceptions are logged and answered with an error message rather than thrown.
 */
package org.rallavan.ziwsh.jvm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.flasck.jvm.FLEvalContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.zinutils.exceptions.InvalidUsageException;

/** The services that websocket clients call.  A client's message {"contract": C, "method": M, "args": [...]} calls
 * M(cx, args) on the service registered for C; the calls on a handler that a client passed come back to that client
 * as {"handler": N, "method": M, "args": [...]}, and a call that fails as {"error": message}. */
public class ZiwshServiceBroker implements ZiwshBroker {
	private static final Logger logger = LoggerFactory.getLogger("Ziwsh");
	/**
	 * Keyed by Class.getName, so clients must send the binary name, e.g. Outer$Inner for a nested
	 * interface; registering a contract again replaces its service.
	 */
	private final Map<String, Object> services = new ConcurrentHashMap<>();
	private final ClassLoader loader;

	public ZiwshServiceBroker(@Param("loader") ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	public <T> void register(Class<T> contract, T impl) {
		services.put(contract.getName(), impl);
	}

	@Override
	public ClassLoader getClassLoader() {
		return loader;
	}

	public void dispatch(FLEvalContext cx, WSResponder client, String text) {
		try {
			JSONObject msg = new JSONObject(text);
			Object impl = services.get(msg.getString("contract"));
			if (impl == null)
				throw new InvalidUsageException("there is no service " + msg.getString("contract"));
			// getMethod sees public methods only; a missing one throws NoSuchMethodException,
			// which the catch reports to the client.
			Method m = impl.getClass().getMethod(msg.getString("method"), FLEvalContext.class, Object[].class);
			// Assumes decode yields a List for a JSON array; the callback turns a handler
			// reference into a proxy bound to this client.
			List<?> args = (List<?>) WireForm.decode(cx, msg.getJSONArray("args"), ref -> handler(client, ref));
			logger.info("calling " + msg.getString("contract") + "." + m.getName() + args);
			// Varargs passes the Object[] as the second argument, so args [1, "a"] call M(cx, new
			// Object[]{1, "a"}).
			m.invoke(impl, cx, args.toArray());
		} catch (Exception ex) {
			// Reflection wraps the service's own exception in InvocationTargetException;
			// unwrapping reports the service's message.
			Throwable t = ex instanceof InvocationTargetException ? ex.getCause() : ex;
			logger.error("could not dispatch " + text, t);
			client.send(new JSONObject().put("error", String.valueOf(t.getMessage())).toString());
		}
	}

	private Object handler(WSResponder client, JSONObject ref) {
		int id = ref.getInt("_handler");
		try {
			Class<?> contract = Class.forName(ref.getString("_contract"), false, loader);
			return Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[] { contract }, (proxy, m, args) -> {
				// Object methods stay local: equals is identity, hashCode the handler number,
				// toString e.g. Handler[7].
				if (m.getDeclaringClass() == Object.class)
					return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? id : "Handler[" + id + "]";
				List<Object> sent = new ArrayList<>();
				// No-argument methods give null args. Object[] arguments are flattened and
				// EvalContext ones dropped, so h.m(cx, new Object[]{1, 2}) sends args [1, 2].
				for (Object a : args == null ? new Object[0] : args) {
					if (a instanceof Object[])
						sent.addAll(Arrays.asList((Object[]) a));
					else if (!(a instanceof EvalContext))
						sent.add(a);
				}
				client.send(new JSONObject().put("handler", id).put("method", m.getName()).put("args", WireForm.encode(sent)).toString());
				return null;
			});
		} catch (ClassNotFoundException ex) {
			// This aborts decoding, and dispatch sends its message to the client as an error.
			throw new InvalidUsageException("there is no contract " + ref.getString("_contract"));
		}
	}
}
