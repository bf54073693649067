/*
 * Checks that a JVMArena looks benches up by name, giving null for an unknown name, and refuses a
 * second bench under a name already taken even when the new bench's ziid differs.
 */
package org.rallavan.core.fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.rallavan.common.ZiIdURI;
import org.zinutils.exceptions.InvalidUsageException;

public class JVMArenaTest {
	/**
	 * JUnit builds a new test instance for each method, so each test starts with an empty arena.
	 */
	private final JVMArena arena = new JVMArena(null);

	@Test
	public void benchesAreFoundByName() {
		arena.addBench(new JVMBench(null, ZiIdURI.fromString("bench://h/arena/1/me"), "me"));
		assertEquals("bench://h/arena/1/me", arena.bench("me").ziid().toString());
		assertNull(arena.bench("other"));
	}

	@Test
	public void aSecondBenchOfTheSameNameIsRefused() {
		arena.addBench(new JVMBench(null, ZiIdURI.fromString("bench://h/arena/1/me"), "me"));
		assertThrows(InvalidUsageException.class, () -> arena.addBench(new JVMBench(null, ZiIdURI.fromString("bench://h/arena/1/me2"), "me")));
	}
}
