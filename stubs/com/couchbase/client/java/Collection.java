// Stand-in for the Couchbase 3.x client's Collection (no Couchbase Server can run here): the documents, in memory,
// written only by committing transactions.
package com.couchbase.client.java;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Collection {
	final Map<String, Object> docs = new ConcurrentHashMap<>();

	Collection() {
	}

	public Object read(String id) {
		return docs.get(id);
	}

	public synchronized void apply(Map<String, Object> writes) {
		writes.forEach((id, content) -> {
			if (content == null)
				docs.remove(id);
			else
				docs.put(id, content);
		});
	}
}
