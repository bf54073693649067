// Stand-in for the Couchbase 3.x client's ClusterEnvironment (no Couchbase Server can run here).
package com.couchbase.client.java.env;

public class ClusterEnvironment {
	public static ClusterEnvironment create() {
		return new ClusterEnvironment();
	}
}
