/*
 * Stores records as JSON documents in a Couchbase collection, each object wire-encoded under a
 * "record" key, so a read decodes it into a fresh object bound to the reading unit of work. Reads
 * and commits run inside the unit's reactive transaction through GLUnitOfWork.intx. Commit encodes
 * every write and entity link first, writes them one by one, and commits. Only after that does it
 * push new values to subscribers, which are held in memory per id across all units.
 */
package org.rallavan.cbtxstore.uow;

import com.couchbase.client.java.Collection;
import com.couchbase.transactions.AttemptContextReactive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.flasck.jvm.FLEvalContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.jvm.WireForm;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/** Records as JSON documents in a Couchbase collection, read and written through each unit's transaction.
 * A record keeps its object in the wire form, so it comes back as a fresh object of its own class. */
public class CouchbaseTDAStorage implements TDAStorage {
	private static final Logger logger = LoggerFactory.getLogger("CouchbaseTx");
	private final Collection collection;
	private final ContentStorage contentStore;
	/**
	 * Per id, the unit-of-work and DataHandler pairs to tell of later commits. The concurrent map
	 * and copy-on-write lists let subscribe add entries while notify iterates.
	 */
	private final Map<String, List<Object[]>> subscriptions = new ConcurrentHashMap<>();

	public CouchbaseTDAStorage(@Param("collection") Collection collection, @Param("contentStore") ContentStorage contentStore) {
		this.collection = collection;
		this.contentStore = contentStore;
	}

	@Override
	public ContentStorage getContentStore() {
		return contentStore;
	}

	/**
	 * If the get completes empty, defaultIfEmpty still yields Optional.empty, so whenRead runs
	 * with null instead of never. A null decoded record is also passed on as null, and errors go
	 * to whenFailed.
	 */
	@Override
	public void read(UnitOfWork uow, String id, Consumer<Object> whenRead, Consumer<Throwable> whenFailed) {
		((GLUnitOfWork) uow).intx(tx -> tx.get(collection, id)
			.map(doc -> Optional.ofNullable(WireForm.decode((FLEvalContext) uow, new JSONObject(doc.contentAs(String.class)).get("record"), null)))
			.defaultIfEmpty(Optional.empty())
			.subscribe(o -> whenRead.accept(o.orElse(null)), whenFailed));
	}

	/**
	 * Encoding happens before any transactional write, so a failing encode rolls back with nothing
	 * written.
	 */
	@Override
	public void commit(UnitOfWork uow, Set<String> creates, Map<String, Object> writes, List<EntityLink> links, Consumer<Throwable> done) {
		((GLUnitOfWork) uow).intx(tx -> {
			// LinkedHashMap keeps write documents ahead of link documents, in iteration order. A
			// null value here marks a delete.
			Map<String, String> docs = new LinkedHashMap<>();
			try {
				// A null object stays a null document, so write() removes that id instead of
				// storing it.
				writes.forEach((id, obj) -> docs.put(id, obj == null ? null : new JSONObject().put("record", WireForm.encode(obj)).toString()));
				// Each link becomes its own document keyed table:hash:range; for example, table
				// users, hash 7 and range 9 give the id users:7:9.
				for (EntityLink l : links)
					docs.put(l.table() + ":" + l.hash() + ":" + l.range(), new JSONObject().put("table", l.table()).put("hash", l.hash()).put("range", l.range()).toString());
			} catch (Exception ex) {
				// The rollback result is not awaited; done receives the encoding exception as the
				// cause.
				tx.rollback().subscribe();
				done.accept(ex);
				return;
			}
			// concatMap runs the writes strictly one after another, and tx.commit() is subscribed
			// only after every write has completed.
			Flux.fromIterable(docs.entrySet())
				.concatMap(e -> write(tx, e.getKey(), e.getValue(), creates.contains(e.getKey())))
				.then(tx.commit())
				.subscribe(null, ex -> {
					// Any write or commit error rolls back and reports the cause, and subscribers
					// are not told.
					tx.rollback().subscribe();
					done.accept(ex);
				}, () -> {
					// Subscribers hear of the new values before done is told of success.
					notify(docs);
					done.accept(null);
				});
		});
	}

	/**
	 * Chooses the operation per document. Ids named in creates are inserted. Otherwise a null
	 * document is fetched and removed, and any other document replaces the fetched one, or is
	 * inserted if the get completes empty.
	 */
	private Mono<?> write(AttemptContextReactive tx, String id, String doc, boolean create) {
		if (create)
			return tx.insert(collection, id, doc);
		else if (doc == null)
			return tx.get(collection, id).flatMap(tx::remove);
		else
			return tx.get(collection, id).flatMap(d -> tx.replace(d, doc)).switchIfEmpty(Mono.defer(() -> tx.insert(collection, id, doc)));
	}

	/**
	 * Rolls back the unit's transaction without waiting for the outcome.
	 */
	@Override
	public void rollback(UnitOfWork uow) {
		((GLUnitOfWork) uow).intx(tx -> tx.rollback().subscribe());
	}

	/**
	 * The handler stays registered for every later commit of this id, since nothing in this class
	 * removes entries; the same handler added twice is told twice.
	 */
	@Override
	public void subscribe(UnitOfWork uow, String id, DataHandler handler) {
		subscriptions.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Object[] { uow, handler });
	}

	/**
	 * Deletes (null documents) and ids with no subscribers are skipped.
	 */
	private void notify(Map<String, String> docs) {
		docs.forEach((id, doc) -> {
			List<Object[]> subs = subscriptions.get(id);
			if (doc == null || subs == null)
				return;
			for (Object[] s : subs) {
				UnitOfWork uow = (UnitOfWork) s[0];
				// One subscriber's failure is logged and does not stop the others.
				try {
					// The value is decoded afresh for each subscriber, bound to that subscriber's
					// own unit. A FailUOWHandler built on that unit goes along as the second
					// argument.
					Object value = WireForm.decode((FLEvalContext) uow, new JSONObject(doc).get("record"), null);
					((DataHandler) s[1]).value((FLEvalContext) uow, new Object[] { value, new FailUOWHandler(uow) });
				} catch (Exception ex) {
					logger.error("could not send " + id + " to subscriber", ex);
				}
			}
		});
	}
}
