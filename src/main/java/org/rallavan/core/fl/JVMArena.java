/*
 * Arena backed by a generic fields container: its id string gives its ZiId, and its benches live
 * in a list under the state key "_benches". Adding a bench enforces unique names, and lookups scan
 * that list; JVMDomain reuses this with a different type name.
 */
package org.rallavan.core.fl;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Bench;
import org.rallavan.intf.ZiId;
import org.zinutils.exceptions.InvalidUsageException;

public class JVMArena extends JVMFieldsContainerWrapper implements Arena {

	public JVMArena(FLEvalContext cx) {
		this(cx, "org.rallavan.Arena");
	}

	public JVMArena(FLEvalContext cx, String type) {
		super(cx, type);
	}

	/**
	 * Builds a default arena and records the given class name under "_projection".
	 */
	public static JVMArena projected(FLEvalContext cx, String clz) {
		JVMArena ret =  new JVMArena(cx);
		ret.set("_projection", clz);
		return ret;
	}

	/**
	 * Returns null until an id has been assigned, otherwise parses the stored id string.
	 */
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}
	
	public void addBench(Bench bench) {
		// first off, make sure there is no existing bench with same name
		String name = bench.name();
		@SuppressWarnings("unchecked")
		List<Bench> benches = (List<Bench>) state.get("_benches");
		// The list is created on first add and put into state, so later calls find the same list.
		if (benches == null) {
			benches = new ArrayList<>();
			state.set("_benches", benches);
		}
		// Names are compared with equals, so "Owner" and "owner" count as different; a duplicate
		// throws before the add, leaving the list unchanged.
		for (Bench b : benches)
			if (b.name().equals(name))
				throw new InvalidUsageException("cannot create duplicate bench " + name + " in arena " + this.ziid());
		benches.add(bench);
	}

	/**
	 * Returns null both when no bench was ever added and when no name matches.
	 */
	public Bench bench(String name) {
		@SuppressWarnings("unchecked")
		List<Bench> benches = (List<Bench>) state.get("_benches");
		if (benches == null)
			return null;
		for (Bench b : benches)
			if (b.name().equals(name))
				return b;
		return null;
	}
	
	@Override
	public String toString() {
		return "Arena[" + this.id() + "]";
	}

}
