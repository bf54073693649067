// Stand-in for the Couchbase 3.x client's Cluster (no Couchbase Server can run here, and no served package plays one):
// "connecting" gives an in-memory cluster whose buckets live as long as the process.
package com.couchbase.client.java;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.couchbase.client.core.env.SeedNode;

public class Cluster {
	private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

	private Cluster() {
	}

	public static Cluster connect(String connectionString, ClusterOptions options) {
		return new Cluster();
	}

	public static Cluster connect(Set<SeedNode> seedNodes, ClusterOptions options) {
		return new Cluster();
	}

	public Bucket bucket(String name) {
		return buckets.computeIfAbsent(name, n -> new Bucket());
	}
}
