/*
 * Turns each DataStore request into relations on the caller's unit of work, and results reach the
 * caller only through the handler passed in args. Every operation method other than the
 * secondary-key ones first requires a RallavanUOW trait carrying a user identity. Each then
 * unpacks positional args and builds a handler object. It registers slot fetches with get, names
 * the logic method and any commit or rollback callbacks, then calls makeReady. Write operations
 * add a separate permission relation via permissions before the main relation's slots. Exceptions
 * raised inside each try go to uow.fatalError and the method returns null.
 */
package org.rallavan.services.datastore;

import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.builtin.TypeOf;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.EntityCreated;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Arena;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.intf.RallavanUOW;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.zinutils.exceptions.NotImplementedException;

/**
 * The constructor registers the instance with the broker under the DataStore interface.
 */
public class RallavanDataStore implements DataStore {
	private final static Logger logger = LoggerFactory.getLogger("Rallavan");
	/**
	 * Used only to pass into SubscribeTo and PutMy handlers.
	 */
	private final TDAStorage storage;
	/**
	 * Builds the unique and simple ids used by domain and my, and is handed to arena, join,
	 * personal-arena and putMy handlers.
	 */
	private final ZiIdFactory factory;

	public RallavanDataStore(@Param("broker") ZiwshBroker broker, @Param("storage") TDAStorage storage, @Param("factory") ZiIdFactory factory) {
		this.storage = storage;
		this.factory = factory;
		// Registration comes after both fields are assigned, so the registered instance is
		// complete.
		broker.register(DataStore.class, this);
	}

	@Override
	public Object name() {
		// Returns the fully qualified class name.
		return this.getClass().getName();
	}
	
	@Override
	public Object subscribe(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		// These identity checks sit outside the try, so a missing trait or identity propagates to
		// the caller instead of reaching fatalError.
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		
		String simple = (String) args[0];
		DataHandler handler = (DataHandler) args[1];
		// The id string is used verbatim both as the subscription key and as the item slot key, so
		// SubscribeTo sees the stored item under the same name it subscribes to.
		Relation r = uow.relation(new SubscribeTo(storage, uow, simple, handler));
		try {
			r.get("item", simple);
			r.logic("returnAndSubscribe");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object domain(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		
		String name = (String) args[0];
		DataHandler handler = (DataHandler) args[1];
		// Same flow as subscribe, except the key is derived: a unique ZiId built from "rallavan",
		// the given name and "domain", used in string form for both the subscription and the slot.
		ZiId ziid = factory.unique("rallavan", name, "domain");
		Relation r = uow.relation(new SubscribeTo(storage, uow, ziid.toString(), handler));
		try {
			r.get("item", ziid.toString());
			r.logic("returnAndSubscribe");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object put(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		
		FieldsContainerWrapper e = (FieldsContainerWrapper) args[0];
		IdempotentHandler ih = (IdempotentHandler) args[1];
		// The entity's own "_id" field is the key for both the permission check and the
		// current-version slot; the log line shows it as id.version.
		String eid = (String) e.get("_id");
		logger.info("Want to put " + eid + "." + e.get("_version"));
		
		Relation r = uow.relation(new PutEntity(cx, uow, eid, e, ih));
		try {
			// The permission relation is a separate relation in the same unit, checking that the
			// caller may change eid.
			permissions(r, "perms", zx.userIdentity(), eid);
			r.get("current", eid);
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.logic("nextStep");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object createArena(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		
		Arena parent = (Arena) args[0];
		String onbench = (String) args[1];
		JVMFieldsContainerWrapper proto = (JVMFieldsContainerWrapper) args[2];
		DataHandler handler = (DataHandler) args[3];

		logger.info("Want to create arena inside " + parent.ziid());
		// Ownership is stamped on the prototype before the relation exists: ownedBy is the
		// caller's identity and securedBy the parent arena. Map.of rejects null values, so a
		// parent without a ziid throws here, outside the try.
		proto.set("_security", Map.of("ownedBy", zx.userIdentity().toString(), "securedBy", parent.ziid()));

		Relation r = uow.relation(new CreateAnArena(cx, uow, factory, onbench, proto, handler));
		try {
			// Permission is checked against the parent arena, since the new arena has no id yet.
			permissions(r, "perms", zx.userIdentity(), parent.ziid().toString());
			r.get("parent", parent.ziid().toString());
			r.logic("nextStep");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object addBench(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		
		FieldsContainerWrapper arena = (FieldsContainerWrapper) args[0];
		String bench = (String) args[1];
		// Unchecked cast; the list is passed through to AddBenchToArena untouched.
		List<Object> perms = (List<Object>) args[2];
		IdempotentHandler handler = (IdempotentHandler) args[3];

		logger.info("Want to add bench " + bench + " to arena " + arena.id() + " with permissions " + perms);

		Relation r = uow.relation(new AddBenchToArena(cx, uow, bench, perms, handler));
		try {
			permissions(r, "perms", zx.userIdentity(), arena.id());
			r.get("arena", arena.id());
			r.logic("createBenchInArena");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}
	
	@Override
	public Object join(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		
		FieldsContainerWrapper arena = (FieldsContainerWrapper) args[0];
		String bench = (String) args[1];
		FieldsContainerWrapper persona = (FieldsContainerWrapper) args[2];
		IdempotentHandler handler = (IdempotentHandler) args[3];
		
		// Invalid input is reported through handler.failure and returns before any relation is
		// created, so nothing is fetched or committed.
		if (arena == null || arena.id() == null) {
			handler.failure(cx, "must have a valid arena to join");
			return null;
		}
		if (persona == null) {
			handler.failure(cx, "must have a persona to present to arena");
			return null;
		}

		logger.info("Want to join " + zx.userIdentity() + " to " + arena.id() + " on bench " + bench + " with persona " + persona);

		// The caller's identity goes both into JoinArena and into the permission check on the
		// arena.
		Relation r = uow.relation(new JoinArena(cx, uow, factory, bench, zx.userIdentity(), persona, handler));
		try {
			permissions(r, "perms", zx.userIdentity(), arena.id());
			r.get("arena", arena.id());
			r.logic("joinArena");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object publish(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		
		FieldsContainerWrapper e = (FieldsContainerWrapper) args[0];
		FieldsContainerWrapper arena = (FieldsContainerWrapper) args[1];
		List<String> benches = (List<String>) args[2];
		IdempotentHandler handler = (IdempotentHandler) args[3];

		// Both ids must be present; otherwise the handler fails and no relation is created.
		if (e == null || e.id() == null) {
			handler.failure(cx, "must have a saved object to publish");
			return null;
		}
		if (arena == null || arena.id() == null) {
			handler.failure(cx, "must have a valid arena to publish to");
			return null;
		}

		logger.info("Want to publish " + e.id() + " to " + arena.id() + " and make available on benches " + benches);

		Relation r = uow.relation(new PublishToArena(cx, uow, benches, handler));
		try {
			permissions(r, "perms", zx.userIdentity(), arena.id());
			// Two slots are fetched, the published object and the arena, but permission is checked
			// only against the arena.
			r.get("thing", e.id());
			r.get("arena", arena.id());
			r.logic("publishToArena");
			r.whenCommitted("sendHappyResponse");
			r.whenRolledBack("sendFailureResponse");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object attachPersonalArena(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		ZiId user = zx.userIdentity();

		FieldsContainerWrapper entity = (FieldsContainerWrapper)args[0];
		EntityCreated handler = (EntityCreated)args[1];

		Relation r = uow.relation(new AttachPersonalArena(factory, uow, zx, entity, handler));
		try {
			// Thrown inside the try, after the relation already exists, so an entity carrying an
			// "_id" ends in fatalError rather than a handler failure.
			if (entity.has("_id"))
				throw new NotImplementedException("do not yet handle attaching existing objects to the personal arena - has security considerations");
			r.get("user", user.toString());
			r.logic("getPersonalArena");
			// Only a commit callback is registered; no rollback response is named here.
			r.whenCommitted("sendReply");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object my(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");

		TypeOf ty = (TypeOf) args[0];
		DataHandler handler = (DataHandler) args[1];
		// Key is a simple ZiId from "my", the unit's host, the type name and the user's unique
		// part with every "/identity/" removed, e.g. "/identity/u7" becomes "u7". The cast assumes
		// the identity is a ZiIdURI and sits outside the try.
		ZiId simple = factory.simple("my", uow.trait(UOWHost.class).host, ty.typeName(), ((ZiIdURI)zx.userIdentity()).unique().replace("/identity/", ""));
		logger.info("ZDS.my() called with " + ty + ": " + handler.getClass() + "; retrieving " + simple);
		Relation r = uow.relation(new FetchMy(uow, simple, handler));
		try {
			r.get("currentMy", simple.toString());
			r.logic("checkIfMissing");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object putMy(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		RallavanUOW zx = uow.trait(RallavanUOW.class);
		if (zx == null)
			throw new NotImplementedException("There is no ZX trait");
		if (zx.userIdentity() == null)
			throw new NotImplementedException("There is no identity in ZX trait");
		ZiId user = zx.userIdentity();

		// Args are ordered type, entity, handler, but are read as 0, 2, 1.
		TypeOf ty = (TypeOf) args[0];
		
		IdempotentHandler handler = (IdempotentHandler) args[2];
		logger.info("ZDS.putMy() called with " + handler.getClass());
		FieldsContainerWrapper fcw = (FieldsContainerWrapper) args[1];
		String id = fcw.id();
		Relation r = uow.relation(new PutMy(storage, zx, factory, uow, user, fcw, ty, id, handler));
		try {
			// No slot is fetched here; PutMy gets storage, factory, user, entity, type and id
			// directly.
			r.logic("createIfNew");
			r.whenCommitted("sendSuccessAndNotify");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object addSecondary(FLEvalContext cx, Object[] args) {
		// Unsupported operation.
		throw new NotImplementedException();
	}

	@Override
	public Object createSecondaryIndex(FLEvalContext cx, Object[] args) {
		throw new NotImplementedException();
	}

	@Override
	public Object createSecondaryKeyset(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		// No identity check is made for secondary-key operations.
		IdempotentHandler ih = (IdempotentHandler) args[3];
		try {
			String aid = (String) args[0];
			String keyName = (String)args[1];
			List<String> fields = (List<String>) args[2];
			URIBuilder skuri = new URIBuilder(aid);
			skuri.setScheme("seckeycat");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			skuri.setPathSegments(ps);
			String catalogueName = skuri.build().toString();
			Relation r = uow.relation(new CreateSecondaryKeyset(cx, aid, catalogueName, fields, ih));
			// Both the arena and the existing catalogue entry are fetched so checkNotPresent can
			// decide whether to create it.
			r.get("arena", aid);
			r.get("catalogue", catalogueName);
			r.logic("checkNotPresent");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object putSecondary(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		IdempotentHandler ih = (IdempotentHandler) args[4];
		try {
			String aid = (String) args[0];
			String keyName = (String)args[1];
			List<String> fields = (List<String>) args[2];
			JVMFieldsContainerWrapper entity = (JVMFieldsContainerWrapper) args[3];
			// An entity without an id fails through ih before any URI or relation is built.
			if (entity.id() == null) {
				ih.failure(cx, "entity does not have an id");
				return null;
			}
			URIBuilder skuri = new URIBuilder(aid);
			skuri.setScheme("seckey");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			skuri.setPathSegments(ps);
			// The "seckey" name is built and handed to PutSecondaryKey first; build creates a new
			// URI each time, so switching the builder to "seckeycat" next changes only the
			// catalogue slot key. The two names differ only in scheme.
			Relation r = uow.relation(new PutSecondaryKey(cx, skuri.build().toString(), fields, entity, ih));
			skuri.setScheme("seckeycat");
			r.get("catalogue", skuri.build().toString());
			r.logic("doPut");
			r.whenCommitted("sendSuccess");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	@Override
	public Object removeSecondary(FLEvalContext cx, Object[] args) {
		// Unsupported operation.
		throw new NotImplementedException();
	}

	@Override
	public Object secondaryIndex(FLEvalContext cx, Object[] args) {
		// Unsupported operation.
		throw new NotImplementedException();
	}

	@Override
	public Object secondaryKey(FLEvalContext cx, Object[] args) {
		UnitOfWork uow = (UnitOfWork) cx;
		DataHandler dh = (DataHandler) args[3];
		try {
			String aid;
			// The arena may come as a wrapper or a plain id string; anything else, null included,
			// fails with "not an arena".
			if (args[0] instanceof FieldsContainerWrapper) {
				aid = ((FieldsContainerWrapper)args[0]).id();
			} else if (args[0] instanceof String) {
				aid = (String)args[0];
			} else {
				dh.failure(cx, "not an arena");
				return null;
			}
			String keyName = (String)args[1];
			List<String> fields = (List<String>) args[2];
			URIBuilder skuri = new URIBuilder(aid);
			// Uses the "seckey" scheme, the same name putSecondary gives PutSecondaryKey, so this
			// lookup addresses the keys written there. No slots are fetched.
			skuri.setScheme("seckey");
			List<String> ps = skuri.getPathSegments();
			ps.add(keyName);
			skuri.setPathSegments(ps);
			String catalogueName = skuri.build().toString();
			Relation r = uow.relation(new GetSecondaryKey(cx, catalogueName, fields, dh));
			r.logic("doGet");
			r.whenRolledBack("sendFailure");
			r.makeReady();
		} catch (Throwable t) {
			uow.fatalError(t);
		}
		return null;
	}

	/**
	 * Creates a sibling relation in r's unit that fetches forId into the given slot and the user
	 * into "user", then runs mayChange. Each caller passes "perms". GLSException propagates to the
	 * caller's try and so to fatalError.
	 */
	public void permissions(Relation r, String slot, ZiId user, String forId) throws GLSException {
		Relation p = r.unit().relation(new CheckPermissions(r.unit(), user, forId));
		p.get(slot, forId);
		p.get("user", user.toString());
		p.logic("mayChange");
		p.makeReady();
	}
}
