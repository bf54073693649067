// Stand-in for Couchbase transactions' AttemptContextReactive (no Couchbase Server can run here): reads see the
// attempt's own staged writes; writes are staged until commit; rollback discards them.  A get of a missing document
// completes empty; an insert of an existing one fails.
package com.couchbase.transactions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.couchbase.client.java.Collection;

import reactor.core.publisher.Mono;

public class AttemptContextReactive {
	private final Map<Collection, Map<String, Object>> staged = new HashMap<>();
	private boolean finished;

	AttemptContextReactive() {
	}

	private synchronized Object current(Collection c, String id) {
		Map<String, Object> mine = staged.get(c);
		if (mine != null && mine.containsKey(id))
			return mine.get(id);
		return c.read(id);
	}

	private synchronized void stage(Collection c, String id, Object content) {
		if (finished)
			throw new IllegalStateException("the attempt has already ended");
		staged.computeIfAbsent(c, k -> new LinkedHashMap<>()).put(id, content);
	}

	/**
	 * The Couchbase library's get errors with DocumentNotFoundException for a missing document,
	 * where this one completes without a value.
	 */
	public Mono<TransactionGetResult> get(Collection c, String id) {
		return Mono.fromCallable(() -> current(c, id)).map(content -> new TransactionGetResult(c, id, content));
	}

	public Mono<TransactionGetResult> insert(Collection c, String id, Object content) {
		return Mono.fromCallable(() -> {
			synchronized (this) {
				if (current(c, id) != null)
					throw new IllegalStateException("document " + id + " already exists");
				stage(c, id, content);
			}
			return new TransactionGetResult(c, id, content);
		});
	}

	public Mono<TransactionGetResult> replace(TransactionGetResult doc, Object content) {
		return Mono.fromCallable(() -> {
			stage(doc.collection, doc.id(), content);
			return new TransactionGetResult(doc.collection, doc.id(), content);
		});
	}

	public Mono<Void> remove(TransactionGetResult doc) {
		return Mono.fromRunnable(() -> stage(doc.collection, doc.id(), null));
	}

	public Mono<Void> commit() {
		return Mono.fromRunnable(() -> {
			synchronized (this) {
				if (finished)
					return;
				finished = true;
				staged.forEach(Collection::apply);
				staged.clear();
			}
		});
	}

	public Mono<Void> rollback() {
		return Mono.fromRunnable(() -> {
			synchronized (this) {
				finished = true;
				staged.clear();
			}
		});
	}
}
