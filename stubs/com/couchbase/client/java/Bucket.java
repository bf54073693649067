// Stand-in for the Couchbase 3.x client's Bucket (no Couchbase Server can run here).
package com.couchbase.client.java;

public class Bucket {
	private final Collection collection = new Collection();

	Bucket() {
	}

	public Collection defaultCollection() {
		return collection;
	}
}
