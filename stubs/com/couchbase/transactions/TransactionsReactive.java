// Stand-in for Couchbase transactions' TransactionsReactive (no Couchbase Server can run here): nothing happens until
// the returned Mono is subscribed; then the logic gets an attempt, and the attempt's staged writes are committed when
// the Mono the logic returned completes, or discarded if it errors.
package com.couchbase.transactions;

import java.util.function.Function;

import reactor.core.publisher.Mono;

public class TransactionsReactive {
	TransactionsReactive() {
	}

	public Mono<TransactionResult> run(Function<AttemptContextReactive, Mono<?>> logic) {
		return Mono.defer(() -> {
			AttemptContextReactive ctx = new AttemptContextReactive();
			return logic.apply(ctx)
				.onErrorResume(e -> ctx.rollback().then(Mono.error(e)))
				.then(Mono.defer(ctx::commit))
				.thenReturn(new TransactionResult());
		});
	}
}
