/*
 * Unit of work holding the Couchbase transaction Mono and a future for its attempt context, so
 * callers can run work inside that attempt and wait for the outcome.
 */
package org.rallavan.cbtxstore.uow;

import com.couchbase.transactions.AttemptContextReactive;
import com.couchbase.transactions.TransactionResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.UOWExecutor;

import reactor.core.publisher.Mono;

public class CouchbaseUOW extends GLUnitOfWork {
        private final Mono<TransactionResult> rx;
        private final CompletableFuture<AttemptContextReactive> attempt;

	public CouchbaseUOW(FLEnvironment env, String id, ThreadAwareTxManager txmgr, TDAStorage storage, Executor exec, UOWExecutor uowexec, Mono<TransactionResult> rx, CompletableFuture<AttemptContextReactive> attempt, CompletableFuture<Void> txCompleted) {
		super(env, id, txmgr, storage, exec, uowexec, txCompleted);
		this.rx = rx;
		this.attempt = attempt;
	}
	
	/**
	 * fn runs at once if the attempt is already known, otherwise on the thread completing the
	 * future; the returned future is dropped, so fn's exceptions do not reach the caller.
	 */
	public void intx(Consumer<AttemptContextReactive> fn) {
                attempt.thenAccept(fn);
	}
	
	/**
	 * block subscribes, waits for the transaction to end and rethrows its failure; null rx makes
	 * this a no-op.
	 */
	public void waitForResult() {
                if (rx != null)
                        rx.block();
        }
}
