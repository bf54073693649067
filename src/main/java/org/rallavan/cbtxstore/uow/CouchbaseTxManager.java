/*
 * Creates units of work, each backed by one Couchbase reactive transaction that stays open until a
 * shared future is completed. newUnit builds the transaction Mono, hands it with two futures to a
 * CouchbaseUOW, and registers that unit through currentThreadUOW. The transaction body publishes
 * its attempt context through one future and then waits on the other, so whoever completes
 * txCompleted decides when the body finishes.
 */
package org.rallavan.cbtxstore.uow;

import com.couchbase.transactions.AttemptContextReactive;
import com.couchbase.transactions.TransactionResult;
import com.couchbase.transactions.Transactions;
import com.couchbase.transactions.TransactionsReactive;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.TxManagerThreading;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

import reactor.core.publisher.Mono;

public class CouchbaseTxManager extends TxManagerThreading implements ThreadAwareTxManager {
        private final FLEnvironment env;
        private final TDAStorage storage;
        private final Executor exec;
        private final UOWExecutor uowexec;
        private final TransactionsReactive nativeTransactions;

        public CouchbaseTxManager(@Param("env") FLEnvironment env, @Param("storage") TDAStorage storage, @Param("exec") Executor exec, @Param("uowexec") UOWExecutor uowexec, @Param("nativeTransactions") Transactions nativeTransactions) {
                super("couch", 0);
                this.env = env;
                this.storage = storage;
                this.exec = exec;
                this.uowexec = uowexec;
                this.nativeTransactions = nativeTransactions.reactive();
        }

        @Override
        public UnitOfWork newUnit() {
                CompletableFuture<Void> txCompleted = new CompletableFuture<>();
                CompletableFuture<AttemptContextReactive> ca = new CompletableFuture<>();
                // The lambda runs once per transaction attempt; on a retry ca.complete does
                // nothing because ca is already complete, and Mono.fromFuture on an
                // already-completed txCompleted finishes at once.
                Mono<TransactionResult> rx = nativeTransactions.run(tx -> {
                        ca.complete(tx);
                        return Mono.fromFuture(txCompleted);
                });
                try {
                        UnitOfWork ret = new CouchbaseUOW(env, nextId(), this, storage, exec, uowexec, rx, ca, txCompleted);
                        currentThreadUOW(ret);
                        return ret;
                } catch (Exception ex) {
                        // Any exception from building the unit is rethrown through
                        // WrappedException.wrap, so newUnit declares no checked exceptions.
                        throw WrappedException.wrap(ex);
                }
        }
}
