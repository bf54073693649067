// Stand-in for FLAS's TypeOf (the maker's FLAS runtime, not fetched): names an FL type.
package org.flasck.jvm.builtin;

public class TypeOf {
	private final String name;

	public TypeOf(String name) {
		this.name = name;
	}

	public String typeName() {
		return name;
	}

	@Override
	public String toString() {
		return "TypeOf[" + name + "]";
	}
}
