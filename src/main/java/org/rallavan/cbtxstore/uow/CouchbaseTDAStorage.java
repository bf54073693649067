package org.rallavan.cbtxstore.uow;

import com.couchbase.client.java.Collection;
import com.couchbase.transactions.AttemptContextReactive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.flasck.jvm.rallavan.ContentObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.ZiIdURI;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.intf.ZiId;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.WrappedException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/** Records as JSON documents in a Couchbase collection, read and written through each unit's transaction.
 * A record keeps the class and fields of its object, so it comes back as a fresh object of its own class. */
public class CouchbaseTDAStorage implements TDAStorage {
	private static final Logger logger = LoggerFactory.getLogger("CouchbaseTx");
	private final Collection collection;
	private final ContentStorage contentStore;
	private final Map<String, List<Object[]>> subscriptions = new ConcurrentHashMap<>();

	public CouchbaseTDAStorage(@Param("collection") Collection collection, @Param("contentStore") ContentStorage contentStore) {
		this.collection = collection;
		this.contentStore = contentStore;
	}

	@Override
	public ContentStorage getContentStore() {
		return contentStore;
	}

	@Override
	public void read(UnitOfWork uow, String id, Consumer<Object> whenRead, Consumer<Throwable> whenFailed) {
		((GLUnitOfWork) uow).intx(tx -> tx.get(collection, id)
			.map(doc -> Optional.ofNullable(decode(uow, new JSONObject(doc.contentAs(String.class)).get("record"))))
			.defaultIfEmpty(Optional.empty())
			.subscribe(o -> whenRead.accept(o.orElse(null)), whenFailed));
	}

	@Override
	public void commit(UnitOfWork uow, Set<String> creates, Map<String, Object> writes, List<EntityLink> links, Consumer<Throwable> done) {
		((GLUnitOfWork) uow).intx(tx -> {
			Map<String, String> docs = new LinkedHashMap<>();
			try {
				writes.forEach((id, obj) -> docs.put(id, obj == null ? null : new JSONObject().put("record", encode(obj)).toString()));
				for (EntityLink l : links)
					docs.put(l.table() + ":" + l.hash() + ":" + l.range(), new JSONObject().put("table", l.table()).put("hash", l.hash()).put("range", l.range()).toString());
			} catch (Exception ex) {
				tx.rollback().subscribe();
				done.accept(ex);
				return;
			}
			Flux.fromIterable(docs.entrySet())
				.concatMap(e -> write(tx, e.getKey(), e.getValue(), creates.contains(e.getKey())))
				.then(tx.commit())
				.subscribe(null, ex -> {
					tx.rollback().subscribe();
					done.accept(ex);
				}, () -> {
					notify(docs);
					done.accept(null);
				});
		});
	}

	private Mono<?> write(AttemptContextReactive tx, String id, String doc, boolean create) {
		if (create)
			return tx.insert(collection, id, doc);
		else if (doc == null)
			return tx.get(collection, id).flatMap(tx::remove);
		else
			return tx.get(collection, id).flatMap(d -> tx.replace(d, doc)).switchIfEmpty(Mono.defer(() -> tx.insert(collection, id, doc)));
	}

	@Override
	public void rollback(UnitOfWork uow) {
		((GLUnitOfWork) uow).intx(tx -> tx.rollback().subscribe());
	}

	@Override
	public void subscribe(UnitOfWork uow, String id, DataHandler handler) {
		subscriptions.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Object[] { uow, handler });
	}

	private void notify(Map<String, String> docs) {
		docs.forEach((id, doc) -> {
			List<Object[]> subs = subscriptions.get(id);
			if (doc == null || subs == null)
				return;
			for (Object[] s : subs) {
				UnitOfWork uow = (UnitOfWork) s[0];
				try {
					Object value = decode(uow, new JSONObject(doc).get("record"));
					((DataHandler) s[1]).value((FLEvalContext) uow, new Object[] { value, new FailUOWHandler(uow) });
				} catch (Exception ex) {
					logger.error("could not send " + id + " to subscriber", ex);
				}
			}
		});
	}

	private Object encode(Object o) {
		if (o == null)
			return JSONObject.NULL;
		else if (o instanceof String || o instanceof Boolean || o instanceof Number)
			return o;
		else if (o instanceof ZiId)
			return new JSONObject().put("_ziid", o.toString());
		else if (o instanceof ContentObject)
			return new JSONObject().put("_content", ((ContentObject) o).key());
		else if (o instanceof JVMFieldsContainerWrapper) {
			JSONObject fields = new JSONObject();
			((JVMFieldsContainerWrapper) o).all((k, v) -> fields.put(k, encode(v)));
			return new JSONObject().put("_class", o.getClass().getName()).put("_fields", fields);
		} else if (o instanceof List) {
			JSONArray ret = new JSONArray();
			for (Object x : (List<?>) o)
				ret.put(encode(x));
			return ret;
		} else if (o instanceof Map) {
			JSONObject fields = new JSONObject();
			((Map<?, ?>) o).forEach((k, v) -> fields.put((String) k, encode(v)));
			return new JSONObject().put("_map", fields);
		} else
			throw new InvalidUsageException("cannot store a " + o.getClass().getName());
	}

	private Object decode(UnitOfWork uow, Object o) {
		if (o == JSONObject.NULL)
			return null;
		else if (o instanceof JSONArray) {
			List<Object> ret = new ArrayList<>();
			for (Object x : (JSONArray) o)
				ret.add(decode(uow, x));
			return ret;
		} else if (!(o instanceof JSONObject))
			return o;
		JSONObject j = (JSONObject) o;
		if (j.has("_ziid"))
			return ZiIdURI.fromString(j.getString("_ziid"));
		else if (j.has("_content"))
			return contentStore.get(j.getString("_content"));
		else if (j.has("_map")) {
			Map<String, Object> ret = new LinkedHashMap<>();
			JSONObject fields = j.getJSONObject("_map");
			for (String k : fields.keySet())
				ret.put(k, decode(uow, fields.get(k)));
			return ret;
		}
		try {
			FLEvalContext cx = (FLEvalContext) uow;
			Class<?> clz = Class.forName(j.getString("_class"), true, cx.getLoader());
			JVMFieldsContainerWrapper ret = (JVMFieldsContainerWrapper) clz.getConstructor(FLEvalContext.class).newInstance(cx);
			JSONObject fields = j.getJSONObject("_fields");
			for (String k : fields.keySet())
				ret.set(k, decode(uow, fields.get(k)));
			return ret;
		} catch (ReflectiveOperationException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
