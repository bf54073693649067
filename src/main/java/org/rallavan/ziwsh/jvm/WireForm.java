/*
 * Converts in both directions between Java values and org.json structures. encode recurses through
 * a value and chooses its JSON shape by the first type test that matches. decode reverses this,
 * rebuilding lists, maps, ids, type names, content objects and field containers made by
 * reflection. decode needs the context's class loader to resolve _type names and a callback to
 * turn handler markers into client handlers; encode keeps no state.
 */
package org.rallavan.ziwsh.jvm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.builtin.TypeOf;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.rallavan.common.ZiIdURI;
import org.rallavan.content.aws.S3ContentObject;
import org.rallavan.intf.ZiId;
import org.rallavan.ziwsh.intf.Wireable;
import org.zinutils.exceptions.WrappedException;

/** The JSON form of values on the wire and in storage: plain values, lists and maps as themselves; an object as
 * {"_type": its class, its fields...}; a Wireable as its fields; a ZiId as {"_wireable": "ziid", "id": ...}; a
 * TypeOf as {"_wireable": "typeof", "name": ...}; a client's handler as {"_handler": number, "_contract": interface}. */
public class WireForm {
	public static Object encode(Object o) {
		if (o == null)
			return JSONObject.NULL;
		else if (o instanceof String || o instanceof Boolean || o instanceof Number)
			return o;
		else if (o instanceof Enum)
			return ((Enum<?>) o).name();
		else if (o instanceof ZiId)
			return new JSONObject().put("_wireable", "ziid").put("id", o.toString());
		else if (o instanceof TypeOf)
			return new JSONObject().put("_wireable", "typeof").put("name", ((TypeOf) o).typeName());
		else if (o instanceof List) {
			JSONArray ret = new JSONArray();
			for (Object x : (List<?>) o)
				ret.put(encode(x));
			return ret;
		}
		// Reached only by maps, Wireables and other objects; map keys are cast to String, so a
		// non-string key throws ClassCastException.
		JSONObject ret = new JSONObject();
		if (o instanceof Map)
			((Map<?, ?>) o).forEach((k, v) -> ret.put((String) k, encode(v)));
		else if (o instanceof Wireable) {
			try {
				((Wireable) o).fields().forEach((k, v) -> ret.put(k, encode(v)));
			} catch (IOException ex) {
				// The checked IOException from fields is rethrown unchecked, so encode declares no
				// exceptions.
				throw WrappedException.wrap(ex);
			}
		} else {
			// Any other object gets its class name under _type, but only a
			// JVMFieldsContainerWrapper also writes its fields; other classes encode as the tag
			// alone.
			ret.put("_type", o.getClass().getName());
			if (o instanceof JVMFieldsContainerWrapper)
				((JVMFieldsContainerWrapper) o).all((k, v) -> ret.put(k, encode(v)));
		}
		return ret;
	}

	/** handlers makes the client's handler that a {"_handler": ...} object refers to. */
	public static Object decode(FLEvalContext cx, Object o, Function<JSONObject, Object> handlers) {
		// JSON null becomes Java null, arrays decode element by element, and strings, numbers and
		// booleans come back unchanged.
		if (o == JSONObject.NULL)
			return null;
		else if (o instanceof JSONArray) {
			List<Object> ret = new ArrayList<>();
			for (Object x : (JSONArray) o)
				ret.add(decode(cx, x, handlers));
			return ret;
		} else if (!(o instanceof JSONObject))
			return o;
		JSONObject j = (JSONObject) o;
		// A _handler object goes to the callback before any other key is checked; with a null
		// callback it falls through and decodes as an ordinary map.
		if (j.has("_handler") && handlers != null)
			return handlers.apply(j);
		// optString does not return null for a missing key, so the equals calls below cannot throw
		// when _wireable is absent.
		String wireable = j.optString("_wireable");
		if (wireable.equals("ziid"))
			return ZiIdURI.fromString(j.getString("id"));
		else if (wireable.equals("typeof"))
			return new TypeOf(j.getString("name"));
		// Every key, _type and _wireable included, is decoded into an ordered map before the
		// result's shape is chosen.
		Map<String, Object> fields = new LinkedHashMap<>();
		for (String k : j.keySet())
			fields.put(k, decode(cx, j.get(k), handlers));
		// Without _wireable or _type the map itself is returned, so {"a":1} decodes to a map
		// holding a with value 1.
		if (wireable.equals("contentObject"))
			return S3ContentObject.fromWire(cx, fields);
		else if (!j.has("_type"))
			return fields;
		try {
			// Loads through the context's loader with initialize false, so static initializers do
			// not run here; asSubclass throws if the named class is not a
			// JVMFieldsContainerWrapper.
			Class<? extends JVMFieldsContainerWrapper> clz = Class.forName(j.getString("_type"), false, cx.getLoader()).asSubclass(JVMFieldsContainerWrapper.class);
			// getConstructor finds only a public constructor, so the class must have a public one
			// that takes an FLEvalContext.
			JVMFieldsContainerWrapper ret = clz.getConstructor(FLEvalContext.class).newInstance(cx);
			// _type is removed so that it is not passed to set along with the real fields.
			fields.remove("_type");
			fields.forEach(ret::set);
			return ret;
		} catch (ReflectiveOperationException ex) {
			// A missing class or constructor, or a constructor that throws, is rethrown unchecked.
			throw WrappedException.wrap(ex);
		}
	}
}
