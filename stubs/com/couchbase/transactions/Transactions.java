// Stand-in for Couchbase transactions' Transactions (no Couchbase Server can run here).
package com.couchbase.transactions;

import com.couchbase.client.java.Cluster;

public class Transactions {
	private Transactions() {
	}

	/**
	 * The cluster is ignored in this stub, unlike Couchbase transactions, which run on it.
	 */
	public static Transactions create(Cluster cluster) {
		return new Transactions();
	}

	public TransactionsReactive reactive() {
		return new TransactionsReactive();
	}
}
