/*
 * Checks the connection-string parser: a single host comes back as the plain string, hosts
 * separated by semicolons become a set of seed nodes, and a host followed by port pairs gives one
 * node per pair.
 */
package org.rallavan.cbtxstore.couchbaseUtil;

import static org.junit.Assert.assertEquals;

import com.couchbase.client.core.env.SeedNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.Test;

public class CreateSeedNodesTest {
	@Test
	public void oneHostIsAConnectionString() {
		assertEquals("db.local", CreateSeedNodes.parseConnString("db.local"));
	}

	@Test
	public void severalHostsAreSeedNodes() {
		assertEquals(Set.of(SeedNode.create("a"), SeedNode.create("b")), CreateSeedNodes.parseConnString("a;b"));
	}

	@Test
	public void portPairsGiveANodeEach() {
		@SuppressWarnings("unchecked")
		Set<SeedNode> nodes = (Set<SeedNode>) CreateSeedNodes.parseConnString("a:11210.8091,11211.8092");
		// Comparing as a list also checks that the returned set keeps the order of the pairs.
		assertEquals(List.of(SeedNode.create("a", Optional.of(11210), Optional.of(8091)), SeedNode.create("a", Optional.of(11211), Optional.of(8092))), List.copyOf(nodes));
	}
}
