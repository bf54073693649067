// Stand-in for FLAS's ErrorResult (the maker's FLAS compiler, not fetched): the errors of a compilation.
package org.flasck.flas.errors;

import java.util.ArrayList;
import java.util.List;

public class ErrorResult {
	private final List<String> messages = new ArrayList<>();

	public void message(String msg) {
		messages.add(msg);
	}

	public boolean hasErrors() {
		return !messages.isEmpty();
	}

	public String singleString() {
		return String.join("\n", messages);
	}
}
