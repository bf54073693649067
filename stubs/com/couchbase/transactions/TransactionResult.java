// Stand-in for Couchbase transactions' TransactionResult (no Couchbase Server can run here).
package com.couchbase.transactions;

public class TransactionResult {
	TransactionResult() {
	}
}
