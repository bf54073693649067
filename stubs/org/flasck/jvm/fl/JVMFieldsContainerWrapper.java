// Stand-in for FLAS's JVMFieldsContainerWrapper (the maker's FLAS runtime, not fetched): an object of an FL type
// whose fields are kept by name; "_id" holds its id.
package org.flasck.jvm.fl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;

public class JVMFieldsContainerWrapper implements FieldsContainerWrapper {
	public static class State {
		private final Map<String, Object> fields = new LinkedHashMap<>();

		public Object get(String field) {
			return fields.get(field);
		}

		public void set(String field, Object value) {
			fields.put(field, value);
		}
	}

	protected final FLEvalContext cx;
	protected final State state = new State();
	private final String type;

	public JVMFieldsContainerWrapper(FLEvalContext cx, String type) {
		this.cx = cx;
		this.type = type;
	}

	public Object get(String field) {
		return state.get(field);
	}

	public void set(String field, Object value) {
		state.set(field, value);
	}

	public boolean has(String field) {
		return state.fields.containsKey(field);
	}

	public String id() {
		return (String) state.get("_id");
	}

	public void provideID(String id) {
		state.set("_id", id);
	}

	public void all(BiConsumer<String, Object> fn) {
		new LinkedHashMap<>(state.fields).forEach(fn);
	}

	@Override
	public String toString() {
		return type + state.fields;
	}
}
