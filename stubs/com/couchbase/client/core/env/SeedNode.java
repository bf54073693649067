// Stand-in for the Couchbase 3.x client's SeedNode (no Couchbase Server can run here): a node address to start from.
package com.couchbase.client.core.env;

import java.util.Optional;

public class SeedNode {
	private final String address;
	private final Optional<Integer> kvPort;
	private final Optional<Integer> managerPort;

	private SeedNode(String address, Optional<Integer> kvPort, Optional<Integer> managerPort) {
		this.address = address;
		this.kvPort = kvPort;
		this.managerPort = managerPort;
	}

	public static SeedNode create(String address) {
		return new SeedNode(address, Optional.empty(), Optional.empty());
	}

	public static SeedNode create(String address, Optional<Integer> kvPort, Optional<Integer> managerPort) {
		return new SeedNode(address, kvPort, managerPort);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SeedNode && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "SeedNode{address=" + address + ", kvPort=" + kvPort + ", managerPort=" + managerPort + "}";
	}
}
