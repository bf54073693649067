/*
 * Runs units of work against the Couchbase engine and checks what they store and report. The cases
 * cover list reads of missing records, a user made in one unit and read back in others, and
 * rollback on a fatal error or a duplicate create. They also cover background slots loaded late or
 * never, and secondary keysets. Each unit comes from fx.unit, gets relations whose handler methods
 * run as logic or outcome callbacks, and ends with waitForResult. Handler objects record their
 * calls so that the tests can compare logs.
 */
package org.rallavan.cbtxstore.gls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.flasck.jvm.FLEvalContext;
import org.junit.Test;
import org.rallavan.DataHandler;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.uow.EngineFixture;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMCredential;
import org.rallavan.core.fl.JVMIdentity;
import org.rallavan.core.fl.JVMPersona;
import org.rallavan.coreimpl.RallavanServer;
import org.rallavan.intf.ZiId;
import org.rallavan.services.datastore.RallavanDataStore;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ZiwshBroker;

public class UnitOfWorkTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own fixture and cluster
	 * connection; no content storage is given.
	 */
	private final EngineFixture fx = new EngineFixture(null);
	/**
	 * The server uses the fixture's id factory, so the ids it makes can be rebuilt in the test
	 * from the same factory.
	 */
	private final RallavanServer core = new RallavanServer(fx.factory, true);

	/**
	 * Logic handler whose got method copies the value slot into a field that the test reads after
	 * the unit ends.
	 */
	public static class Fetch implements RelationHandler {
		public Object value;

		public void got(@Slot("value") Object v) {
			value = v;
		}
	}

	/**
	 * Reads one record in a fresh unit: get fills the value slot from the id and got runs once the
	 * slot is filled; a missing record gives null.
	 */
	private Object fetch(String id) {
		UnitOfWork uow = fx.unit("example.com");
		Fetch f = new Fetch();
		Relation r = uow.relation(f);
		r.get("value", id);
		try {
			r.logic("got");
		} catch (GLSException ex) {
			// Wrapped unchecked so that fetch needs no throws clause.
			throw new RuntimeException(ex);
		}
		uow.waitForResult();
		return f.value;
	}

	@Test
	public void aListReadGivesNullForAMissingRecord() throws Exception {
		UnitOfWork uow = fx.unit("example.com");
		Fetch f = new Fetch();
		Relation r = uow.relation(f);
		r.getList("value", List.of("data://example.com/arena/none"));
		r.logic("got");
		uow.waitForResult();
		// A list read of one missing id gives a list with one null element rather than an empty
		// list.
		assertEquals(Arrays.asList((Object) null), f.value);
	}

	/**
	 * Non-static so that it can reach core; make builds a credential and an identity with its
	 * persona, links the credential to the identity, then saves the credential.
	 */
	public class MakeUser implements RelationHandler {
		Credential cred;
		IdentityAndPersona ip;

		public void make(UnitOfWork uow, Relation r) {
			cred = core.newCredential(uow, r, "cred", "https://id.example.com/alice");
			ip = core.newIdentity(uow, r, "identity", "persona");
			cred.setIdentity(ip.identity());
			core.saveCredential(r, cred);
		}
	}

	@Test
	public void aUserMadeInOneUnitIsReadBackInAnother() throws Exception {
		UnitOfWork uow = fx.unit("example.com");
		MakeUser mu = new MakeUser();
		uow.relation(mu).logic("make");
		uow.waitForResult();

		// The credential id is built from the URL-encoded credential name, so reading it back
		// needs the same encoding.
		String credId = fx.factory.simple("security", "example.com", "credential", URLEncoder.encode("https://id.example.com/alice", StandardCharsets.UTF_8)).toString();
		JVMCredential cred = (JVMCredential) fetch(credId);
		assertEquals("https://id.example.com/alice", cred.getName());
		JVMIdentity identity = (JVMIdentity) fetch(cred.identity().toString());
		assertEquals(mu.ip.identity().ziid(), identity.ziid());
		ZiId pa = identity.getPersonalArena();
		JVMArena arena = (JVMArena) fetch(pa.toString());
		// The arena's bench named me has the arena's id with the data scheme changed to bench and
		// /me appended.
		assertEquals(pa.toString().replace("data:", "bench:") + "/me", arena.bench("me").ziid().toString());
		assertTrue(fetch(identity.getRootPersona().toString()) instanceof JVMPersona);
	}

	/**
	 * Each method appends to log, so tests see which logic and outcome callbacks ran and in what
	 * order.
	 */
	public static class Outcome implements RelationHandler {
		public final List<String> log = new ArrayList<>();

		public void createAndFail(UnitOfWork uow, Relation r) {
			r.create("data://example.com/arena/1", new JVMArena((FLEvalContext) uow));
			// The unit fails after the create is queued, and the later fetch shows nothing was
			// stored.
			uow.fatalError(new RuntimeException("boom"));
		}

		public void create(UnitOfWork uow, Relation r) {
			r.create("data://example.com/arena/2", JVMArena.projected((FLEvalContext) uow, "proto"));
		}

		public void use(@Slot("later") String v) {
			log.add("used " + v);
		}

		public void committed() {
			log.add("committed");
		}

		public void rolledBack(TxError err) {
			log.add("rolled back: " + err);
		}
	}

	/**
	 * Runs one logic method in a unit with the given wait time, first marking a slot as background
	 * if one is named; the outcome handlers are attached after enact, and the log is read once
	 * waitForResult returns.
	 */
	private Outcome run(String logic, long waitMillis, String background) throws Exception {
		UnitOfWork uow = fx.unit("example.com");
		uow.setWaitTime(waitMillis, TimeUnit.MILLISECONDS);
		Outcome h = new Outcome();
		Relation r = uow.relation(h);
		if (background != null)
			r.background(background);
		r.logic(logic);
		uow.enact();
		r.whenCommitted("committed");
		r.whenRolledBack("rolledBack");
		uow.waitForResult();
		return h;
	}

	@Test
	public void aFatalErrorStoresNothingAndTellsWhenRolledBack() throws Exception {
		assertEquals(List.of("rolled back: boom"), run("createAndFail", 5000, null).log);
		assertNull(fetch("data://example.com/arena/1"));
	}

	@Test
	public void creatingAnExistingIdFailsTheUnitAndKeepsTheRecord() throws Exception {
		assertEquals(List.of("committed"), run("create", 5000, null).log);
		// The second create of the same id rolls back, and the stored record keeps the proto
		// projection written by the first.
		List<String> log = run("create", 5000, null).log;
		assertEquals(1, log.size());
		assertTrue(log.get(0), log.get(0).startsWith("rolled back: document data://example.com/arena/2 already exists"));
		assertEquals("proto", ((JVMArena) fetch("data://example.com/arena/2")).get("_projection"));
	}

	@Test
	public void logicWaitsForABackgroundSlotLoadedAfterEnact() throws Exception {
		UnitOfWork uow = fx.unit("example.com");
		Outcome h = new Outcome();
		Relation r = uow.relation(h);
		r.background("later");
		r.logic("use");
		uow.enact();
		// The pause lets enact start before the slot is loaded, so the logic must wait for the
		// background slot.
		Thread.sleep(100);
		r.load("later", "value");
		r.whenCommitted("committed");
		uow.waitForResult();
		// use runs with the loaded value before committed fires.
		assertEquals(List.of("used value", "committed"), h.log);
	}

	@Test
	public void aBackgroundSlotThatIsNeverLoadedFailsTheUnitAfterItsWaitTime() throws Exception {
		// later is background and is never loaded, so after 200 ms the unit rolls back with a
		// message naming that wait.
		List<String> log = run("use", 200, "later").log;
		assertEquals(1, log.size());
		assertTrue(log.get(0), log.get(0).contains("did not complete within 200"));
	}

	/**
	 * Records the DataHandler callbacks; value logs the profilename field of the persona it is
	 * given.
	 */
	public static class Answers implements DataHandler {
		public final List<String> log = new ArrayList<>();

		public void success(EvalContext cx) {
			log.add("success");
		}

		public void failure(EvalContext cx, Object error) {
			log.add("failure: " + error);
		}

		public Object value(FLEvalContext cx, Object... args) {
			log.add("value " + ((JVMPersona) args[0]).get("profilename"));
			return null;
		}

		public Object missing(FLEvalContext cx, Object... args) {
			log.add("missing");
			return null;
		}
	}

	/**
	 * Runs one data store call in a fresh unit, using the unit as the eval context, and returns
	 * the callbacks logged once the unit ends.
	 */
	private List<String> call(java.util.function.BiConsumer<FLEvalContext, Answers> fn) {
		UnitOfWork uow = fx.unit("example.com");
		Answers a = new Answers();
		fn.accept((FLEvalContext) uow, a);
		uow.waitForResult();
		return a.log;
	}

	@Test
	public void secondaryKeysAreCreatedPutAndLookedUp() throws Exception {
		// A broker that registers nothing and returns a null class loader.
		ZiwshBroker broker = new ZiwshBroker() {
			public <T> void register(Class<T> contract, T impl) {
			}

			public ClassLoader getClassLoader() {
				return null;
			}
		};
		DataStore ds = new RallavanDataStore(broker, fx.storage, fx.factory);
		String aid = "data://example.com/arena/apps";
		// Before the arena exists, creating a keyset fails with no success after it.
		assertEquals(List.of("failure: there is no arena " + aid), call((cx, a) -> ds.createSecondaryKeyset(cx, aid, "byName", List.of("name"), a)));
		// Creates the arena and a persona named Alice in one unit so that later calls have records
		// to use.
		UnitOfWork uow = fx.unit("example.com");
		Relation r = uow.relation(new Outcome());
		r.create(aid, new JVMArena((FLEvalContext) uow));
		JVMPersona alice = new JVMPersona((FLEvalContext) uow);
		alice.setField("profilename", "Alice");
		r.create("rallavan://example.com/persona/1", alice);
		uow.waitForResult();

		assertEquals(List.of("success"), call((cx, a) -> ds.createSecondaryKeyset(cx, aid, "byName", List.of("name"), a)));
		// A second keyset with the same name on the same arena fails.
		assertEquals(List.of("failure: secondary key already exists on arena"), call((cx, a) -> ds.createSecondaryKeyset(cx, aid, "byName", List.of("name"), a)));
		// PutSecondaryKey reports its failure, and then the success of its (empty) commit
		assertEquals("failure: there is no catalogue seckey://example.com/arena/apps/byAge", call((cx, a) -> ds.putSecondary(cx, aid, "byAge", List.of("30"), alice, a)).get(0));
		// The byName keyset has one field, so a key with two fields fails; only the first callback
		// is checked.
		assertEquals("failure: invalid number of fields (2) in put(seckey://example.com/arena/apps/byName:1)", call((cx, a) -> ds.putSecondary(cx, aid, "byName", List.of("a", "b"), alice, a)).get(0));
		assertEquals(List.of("success"), call((cx, a) -> ds.putSecondary(cx, aid, "byName", List.of("alice smith"), alice, a)));
		// A key that was put calls value with the stored persona and then success; an unknown key
		// calls missing and then success.
		assertEquals(List.of("value Alice", "success"), call((cx, a) -> ds.secondaryKey(cx, aid, "byName", List.of("alice smith"), a)));
		assertEquals(List.of("missing", "success"), call((cx, a) -> ds.secondaryKey(cx, aid, "byName", List.of("bob"), a)));
		// An empty key field fails with no success after it.
		assertEquals(List.of("failure: invalid key field"), call((cx, a) -> ds.secondaryKey(cx, aid, "byName", List.of(""), a)));
	}
}
