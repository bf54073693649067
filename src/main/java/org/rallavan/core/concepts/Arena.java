/*
 * An arena with an id, holding benches that it looks up by name.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Arena {
	ZiId ziid();
	Bench bench(String name);
	void addBench(Bench bench);
}
