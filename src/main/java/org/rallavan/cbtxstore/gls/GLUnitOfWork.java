/*
 * Runs a unit of work as a set of relations that share one lock, the unit's own monitor. Each
 * relation fills named slots from storage reads or direct loads, and a single driving loop at a
 * time picks the next logic method whose slots are all filled. Writes, creates and links are only
 * buffered in the unit until finish hands them to storage in one commit. Any call to trait(value),
 * relation, enact or fatalError arms the unit, which asks intx to run start once. After that,
 * every state change is made under the lock and is followed by drive.
 */
package org.rallavan.cbtxstore.gls;

import com.couchbase.transactions.AttemptContextReactive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLEnvironment;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataHandler;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.paas.interfaces.PAASContext;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.rallavan.tdastore.support.UOWExecutor;
import org.zinutils.exceptions.InvalidUsageException;

/** The engine of a unit of work.  Nothing runs until the unit's transaction has begun (its creator waits for the
 * result); then each logic method runs on the executor once its slots are available, and when nothing more can
 * happen the writes are committed through the transaction, or after a fatal error rolled back, and the
 * whenCommitted or whenRolledBack methods run before the transaction completes.
 */
public abstract class GLUnitOfWork implements UnitOfWork, FLEvalContext, PAASContext {
	private static final Logger logger = LoggerFactory.getLogger("UnitOfWork");
	private final FLEnvironment env;
	private final String id;
	private final TDAStorage storage;
	private final Executor exec;
	private final UOWExecutor uowexec;
	private final CompletableFuture<Void> txCompleted;
	/**
	 * A concurrent map because trait(cls) reads it without taking the unit's lock.
	 */
	private final Map<Class<?>, Object> traits = new ConcurrentHashMap<>();
	private final List<GLRelation> relations = new ArrayList<>();
	/**
	 * Ids first written through create, handed to commit apart from plain writes.
	 */
	private final Set<String> creates = new HashSet<>();
	/**
	 * Keeps each id's latest value in the order of first write, with null for a delete; reads in
	 * getList look here before asking storage.
	 */
	private final Map<String, Object> writes = new LinkedHashMap<>();
	private final List<EntityLink> links = new ArrayList<>();
	/**
	 * Makes sure intx is asked to start the unit only once, even when several threads arm it at
	 * the same moment.
	 */
	private final AtomicBoolean armed = new AtomicBoolean();
	private long waitTime = 10;
	private TimeUnit waitUnit = TimeUnit.SECONDS;
	/**
	 * driving allows only one runLogic loop at a time; ended is set once and stops all further
	 * driving and errors.
	 */
	private boolean started, driving, ended;
	/**
	 * Number of getList calls still waiting for values; while it is above zero the unit cannot
	 * end.
	 */
	private int outstanding;
	/**
	 * Only the first fatal error is kept; later ones are just logged.
	 */
	private Throwable failure;

	public GLUnitOfWork(FLEnvironment env, String id, ThreadAwareTxManager txmgr, TDAStorage storage, Executor exec, UOWExecutor uowexec, CompletableFuture<Void> txCompleted) {
		this.env = env;
		this.id = id;
		this.storage = storage;
		this.exec = exec;
		this.uowexec = uowexec;
		this.txCompleted = txCompleted;
	}

	/** Runs fn on the transaction's attempt once the transaction has begun. */
	public abstract void intx(Consumer<AttemptContextReactive> fn);

	@Override
	public String id() {
		return id;
	}

	@Override
	public ClassLoader getLoader() {
		// The environment may be absent, or have no loader, so the class's own loader is the
		// fallback.
		ClassLoader ret = env == null ? null : env.getLoader();
		return ret != null ? ret : getClass().getClassLoader();
	}

	@Override
	public ContentStorage getContentStore() {
		return storage.getContentStore();
	}

	@Override
	public <T> T trait(Class<T> cls) {
		// cls.cast of null is null, so a trait that was never set reads as null.
		return cls.cast(traits.get(cls));
	}

	@Override
	public <T> void trait(Class<T> cls, T value) {
		arm();
		traits.put(cls, value);
	}

	@Override
	public Relation relation(RelationHandler handler) {
		arm();
		GLRelation ret = new GLRelation(handler);
		synchronized (this) {
			relations.add(ret);
		}
		return ret;
	}

	@Override
	public void makeReady(Relation r) {
		r.makeReady();
	}

	@Override
	public void enact() {
		arm();
	}

	@Override
	public void setWaitTime(long n, TimeUnit unit) {
		// Only affects the timeout if it is called before start, which reads these values when it
		// schedules the timeout.
		waitTime = n;
		waitUnit = unit;
	}

	@Override
	public void block() {
		waitForResult();
	}

	@Override
	public void fatalError(Throwable t) {
		// Arming here means that a unit whose first call is a failure still starts, so it can be
		// rolled back.
		arm();
		synchronized (this) {
			// Once ended the outcome is fixed, so a late error (for example from a storage
			// callback) is dropped.
			if (ended) {
				logger.warn("unit " + id + " has ended; ignoring error " + t);
				return;
			}
			if (failure == null)
				failure = t;
		}
		logger.error("fatal error in unit " + id, t);
		drive();
	}

	private void arm() {
		if (armed.compareAndSet(false, true))
			intx(tx -> start());
	}

	private void start() {
		synchronized (this) {
			started = true;
			// Only relations that exist at this point become ready here; any relation made later
			// stays not ready until makeReady, and the unit waits for it.
			relations.forEach(r -> r.ready = true);
		}
		// If the unit has not ended when the wait time runs out, the timeout becomes a fatal
		// error, and that leads to a rollback.
		uowexec.schedule(() -> {
			if (!isEnded())
				fatalError(new RuntimeException("unit " + id + " did not complete within " + waitTime + " " + waitUnit));
		}, waitTime, waitUnit);
		drive();
	}

	private synchronized boolean isEnded() {
		return ended;
	}

	private void drive() {
		synchronized (this) {
			// No wakeup is lost: runLogic clears driving under this same lock before it returns,
			// so a change made after that starts a new loop.
			if (!started || driving || ended)
				return;
			driving = true;
		}
		exec.execute(this::runLogic);
	}

	private void runLogic() {
		while (true) {
			GLRelation rel = null;
			Method m = null;
			synchronized (this) {
				// Once a failure is recorded no more logic runs; the loop falls through to ending
				// and rollback.
				if (failure == null) {
					// Relations are searched in the order they were created, and the first
					// runnable method found wins.
					for (GLRelation r : relations) {
						m = r.runnable();
						if (m != null) {
							rel = r;
							break;
						}
					}
				}
				if (rel == null) {
					driving = false;
					// The unit stays open while reads are pending, a relation is not ready, or a
					// backgrounded slot has not been loaded; a later load, makeReady or read
					// result drives again.
					if (failure == null && (outstanding > 0 || relations.stream().anyMatch(r -> !r.ready || !r.background.isEmpty())))
						return;
					// ended is set under the lock before finish, so fatalError ignores later
					// errors and the timeout sees the unit is over.
					ended = true;
				}
			}
			if (rel == null) {
				finish();
				return;
			}
			try {
				// Called outside the lock so the logic method can call relation methods, which
				// take the lock themselves.
				invoke(rel, m, null);
			} catch (Throwable t) {
				// The loop keeps going; on the next pass it sees the failure and ends the unit.
				fatalError(t);
			}
		}
	}

	private void finish() {
		Throwable failure;
		synchronized (this) {
			failure = this.failure;
		}
		if (failure != null) {
			storage.rollback(this);
			completed(failure);
		} else
			storage.commit(this, creates, writes, links, this::completed);
	}

	private void completed(Throwable error) {
		// The failure is wrapped so a handler can ask for it as a TxError parameter; after a
		// commit such a parameter gets null.
		TxError err = error == null ? null : new TxError(error);
		logger.info("unit " + id + (error == null ? " committed" : " rolled back: " + err));
		for (GLRelation r : relations) {
			for (Method m : error == null ? r.committed : r.rolledBack) {
				try {
					invoke(r, m, err);
				} catch (Throwable t) {
					// Errors in these handlers are only logged, because the outcome has already
					// been decided.
					logger.error("error in handler " + m.getName() + " of unit " + id, t);
				}
			}
		}
		// Completes last, after every handler has run.
		txCompleted.complete(null);
	}

	private void invoke(GLRelation r, Method m, TxError err) throws Throwable {
		Parameter[] ps = m.getParameters();
		Object[] args = new Object[ps.length];
		// Arguments are read under the lock because slots and loaded are guarded by it.
		synchronized (this) {
			for (int i = 0; i < ps.length; i++)
				args[i] = r.argument(ps[i], err);
		}
		try {
			m.invoke(r.handler, args);
		} catch (InvocationTargetException ex) {
			// Unwraps the reflection wrapper so the handler's own exception reaches fatalError.
			throw ex.getCause();
		}
	}

	/**
	 * A create fails if the id already has any write in this unit. For example, update("a")
	 * followed by create("a") throws, while create("a") followed by update("a") just replaces the
	 * value.
	 */
	private synchronized void write(String id, Object obj, boolean create) {
		if (create && writes.containsKey(id))
			throw new InvalidUsageException("cannot create " + id + " twice");
		if (create)
			creates.add(id);
		writes.put(id, obj);
		if (obj instanceof JVMFieldsContainerWrapper)
			((JVMFieldsContainerWrapper) obj).provideID(id);
	}

	@Override
	public String toString() {
		return "UOW[" + id + "]";
	}

	class GLRelation implements Relation {
		private final Object handler;
		/**
		 * A slot counts as filled when its key is present, even with a null value.
		 */
		private final Map<String, Object> slots = new HashMap<>();
		/**
		 * Unnamed values that are matched to parameters by their type.
		 */
		private final List<Object> loaded = new ArrayList<>();
		/**
		 * Slots declared to arrive later; the unit will not end until each one is loaded.
		 */
		private final Set<String> background = new HashSet<>();
		private final List<Method> logic = new ArrayList<>();
		private final List<Method> committed = new ArrayList<>();
		private final List<Method> rolledBack = new ArrayList<>();
		private boolean ready;

		GLRelation(Object handler) {
			this.handler = handler;
		}

		@Override
		public UnitOfWork unit() {
			return GLUnitOfWork.this;
		}

		private Method method(String name) {
			// getMethods includes inherited public methods; with overloads, the one taken is
			// whichever the JVM lists first.
			for (Method m : handler.getClass().getMethods()) {
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m;
				}
			}
			return null;
		}

		private Method handlerMethod(String name) {
			Method m = method(name);
			if (m == null)
				throw new InvalidUsageException("there is no method " + name + " on " + handler.getClass());
			return m;
		}

		// called holding the unit's lock: the first logic method whose slots are all available
		Method runnable() {
			// Each logic method runs once, because it is removed from the list when it is chosen.
			for (Method m : logic) {
				boolean ok = true;
				for (Parameter p : m.getParameters()) {
					Slot s = p.getAnnotation(Slot.class);
					// Parameters without @Slot never hold a method back.
					if (s != null && !slots.containsKey(s.value()))
						ok = false;
				}
				if (ok) {
					logic.remove(m);
					return m;
				}
			}
			return null;
		}

		/**
		 * Resolves a parameter in this order: its slot, the TxError, this relation, the unit, the
		 * first loaded value of that type, and otherwise null.
		 */
		Object argument(Parameter p, TxError err) {
			Slot s = p.getAnnotation(Slot.class);
			if (s != null)
				return slots.get(s.value());
			Class<?> t = p.getType();
			if (t == TxError.class)
				return err;
			if (t.isInstance(this))
				return this;
			if (t.isInstance(GLUnitOfWork.this))
				return GLUnitOfWork.this;
			for (Object o : loaded)
				if (t.isInstance(o))
					return o;
			return null;
		}

		@Override
		public void load(String slot, Object value) {
			synchronized (GLUnitOfWork.this) {
				slots.put(slot, value);
				background.remove(slot);
			}
			drive();
		}

		@Override
		public void load(Object value) {
			synchronized (GLUnitOfWork.this) {
				loaded.add(value);
			}
		}

		@Override
		public void background(String slot) {
			synchronized (GLUnitOfWork.this) {
				if (!slots.containsKey(slot))
					background.add(slot);
			}
		}

		@Override
		public void get(String slot, String id) {
			getList(slot, List.of(id), true);
		}

		@Override
		public void getList(String slot, List<String> ids) {
			getList(slot, ids, false);
		}

		private void getList(String slot, List<String> ids, boolean single) {
			Object[] values = new Object[ids.size()];
			// waiting counts down once for each id; on the last one the slot is filled. For 3 ids
			// it goes 3→2→1→0, and the third result fills the slot with a list of all 3 values in
			// id order.
			int[] waiting = { ids.size() };
			Consumer<Integer> have = i -> {
				synchronized (GLUnitOfWork.this) {
					if (--waiting[0] > 0)
						return;
					outstanding--;
					// A single get fills the slot with the value itself; a list get fills it with
					// a new list in the order of ids.
					slots.put(slot, single ? values[0] : new ArrayList<>(Arrays.asList(values)));
					background.remove(slot);
				}
				drive();
			};
			synchronized (GLUnitOfWork.this) {
				// Counted before any read starts, so the unit cannot end between the reads being
				// issued and their results arriving.
				outstanding++;
			}
			if (ids.isEmpty())
				have.accept(-1);
			for (int i = 0; i < ids.size(); i++) {
				int k = i;
				String id = ids.get(i);
				synchronized (GLUnitOfWork.this) {
					// An id already written in this unit is read from that write, so the unit sees
					// its own uncommitted changes, and a deleted id reads as null.
					if (writes.containsKey(id)) {
						values[k] = writes.get(id);
						have.accept(k);
						continue;
					}
				}
				storage.read(GLUnitOfWork.this, id, v -> {
					values[k] = v;
					have.accept(k);
				}, GLUnitOfWork.this::fatalError);
			}
		}

		@Override
		public void logic(String name) throws GLSException {
			// Unlike whenCommitted and whenRolledBack, an unknown name here throws the checked
			// GLSException.
			Method m = method(name);
			if (m == null)
				throw new GLSException("there is no logic method " + name + " on " + handler.getClass());
			synchronized (GLUnitOfWork.this) {
				logic.add(m);
			}
			// Drives so the method can run straight away if its slots are already filled.
			drive();
		}

		@Override
		public void whenCommitted(String name) {
			Method m = handlerMethod(name);
			synchronized (GLUnitOfWork.this) {
				committed.add(m);
			}
		}

		@Override
		public void whenRolledBack(String name) {
			Method m = handlerMethod(name);
			synchronized (GLUnitOfWork.this) {
				rolledBack.add(m);
			}
		}

		@Override
		public void create(String id, Object obj) {
			write(id, obj, true);
		}

		@Override
		public void update(String id, Object obj) {
			write(id, obj, false);
		}

		@Override
		public void upsert(String id, Object obj) {
			write(id, obj, false);
		}

		@Override
		public void delete(String id) {
			// A delete is recorded as a null write, which later getList reads in this unit return
			// as null.
			write(id, null, false);
		}

		@Override
		public void link(EntityLink link) {
			synchronized (GLUnitOfWork.this) {
				links.add(link);
			}
		}

		@Override
		public void subscribe(String id, DataHandler handler) {
			// Goes straight to storage; it is not buffered until commit like writes and links are.
			storage.subscribe(GLUnitOfWork.this, id, handler);
		}

		@Override
		public void makeReady() {
			synchronized (GLUnitOfWork.this) {
				ready = true;
			}
			drive();
		}

		@Override
		public String toString() {
			return "Relation[" + handler.getClass().getSimpleName() + " in " + id + "]";
		}
	}
}
