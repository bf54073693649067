// Stand-in for Couchbase transactions' TransactionGetResult (no Couchbase Server can run here): a document read in an attempt.
package com.couchbase.transactions;

import com.couchbase.client.java.Collection;

public class TransactionGetResult {
	final Collection collection;
	private final String id;
	private final Object content;

	TransactionGetResult(Collection collection, String id, Object content) {
		this.collection = collection;
		this.id = id;
		this.content = content;
	}

	public String id() {
		return id;
	}

	public <T> T contentAs(Class<T> clz) {
		return clz.cast(content);
	}
}
