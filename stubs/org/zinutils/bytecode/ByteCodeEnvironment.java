// Stand-in for zinutils' ByteCodeEnvironment (the maker's utility library, not fetched): the classes a compilation made.
package org.zinutils.bytecode;

import java.util.ArrayList;
import java.util.List;

public class ByteCodeEnvironment {
	private final List<ByteCodeCreator> classes = new ArrayList<>();

	public ByteCodeCreator newClass(String name) {
		ByteCodeCreator ret = new ByteCodeCreator(name);
		classes.add(ret);
		return ret;
	}

	public Iterable<ByteCodeCreator> all() {
		return classes;
	}
}
