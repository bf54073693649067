// Stand-in for the Couchbase 3.x client's ClusterOptions (no Couchbase Server can run here).
package com.couchbase.client.java;

import com.couchbase.client.java.env.ClusterEnvironment;

public class ClusterOptions {
	private ClusterOptions() {
	}

	public static ClusterOptions clusterOptions(String user, String password) {
		return new ClusterOptions();
	}

	public ClusterOptions environment(ClusterEnvironment env) {
		return this;
	}
}
