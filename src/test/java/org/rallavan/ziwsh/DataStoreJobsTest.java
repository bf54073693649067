/*
 * Exercises the DataStore socket service as the domain owner and as a second user. Each
 * WSClient.call names a service, a method, the reply name awaited and a handler type, and returns
 * the replies received; methods lists their names and arg picks the argument of one named reply.
 * Most tests first attach a JVMPersona to the owner's personal arena and then act on that arena,
 * whose id comes from the entity's _security block. All tests share one server and domain, so each
 * creates its own entities and uses fresh bench and keyset names on them.
 */
package org.rallavan.ziwsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.rallavan.ziwsh.WSClient.arg;
import static org.rallavan.ziwsh.WSClient.methods;
import static org.rallavan.ziwsh.WSClient.object;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.servlet.ServerFixture;
import org.rallavan.servlet.ServerFixture.Browser;

public class DataStoreJobsTest {
	/**
	 * Class names used as _type when building objects with object.
	 */
	private static final String PERSONA = "org.rallavan.core.fl.JVMPersona", ARENA = "org.rallavan.core.fl.JVMArena";
	/**
	 * Expected reply lists when no data reply comes before the final success or failure.
	 */
	private final List<String> success = List.of("success"), failure = List.of("failure");

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	private static JSONObject attach(WSClient c, String name) throws Exception {
		// Attaches a new JVMPersona with the given profilename to the caller's personal arena and
		// returns the entity from the created reply, now carrying _id and _security.
		return arg(c.call("DataStore", "attachPersonalArena", "created", object(PERSONA, "profilename", name), c.handler("EntityCreated")), "created");
	}

	private static String personalArena(JSONObject entity) {
		// The personal arena is the id found at _security.securedBy.
		return entity.getJSONObject("_security").getJSONObject("securedBy").getString("id");
	}

	@Test
	public void openingWithAnUnknownTokenOrAWrongSecretIsClosed() throws Exception {
		// An unknown token or wrong secret makes the server close the socket; closed completes
		// with the close reason, awaited for up to ten seconds.
		assertEquals("invalid token", new WSClient("nosuchtoken", "x").closed.get(10, TimeUnit.SECONDS));
		Browser b = new Browser().login("owner");
		assertEquals("invalid secret", new WSClient(b.header("X-Rallavan-Token"), "wrong").closed.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void theDomainComesWithItsOwnerAndPublicBenches() throws Exception {
		WSClient c = WSClient.signIn("owner");
		JSONObject d = arg(c.call("DataStore", "domain", "value", "localhost", c.handler("DataHandler")), "value");
		assertEquals("org.rallavan.core.fl.JVMDomain", d.getString("_type"));
		JSONArray benches = d.getJSONArray("_benches");
		// The owner's bench comes first and the domain's public bench second.
		assertEquals("owner", benches.getJSONObject(0).getString("name"));
		assertEquals("bench://localhost/domain/public", benches.getJSONObject(1).getString("_id"));
	}

	@Test
	public void attachingToThePersonalArenaGivesTheEntityAnIdAndSecurity() throws Exception {
		JSONObject e = attach(WSClient.signIn("owner"), "Thing");
		assertTrue(e.toString(), e.getString("_id").startsWith("data://localhost/entity/"));
		assertTrue(e.toString(), e.getJSONObject("_security").getString("ownedBy").startsWith("rallavan://localhost/identity/"));
		assertTrue(e.toString(), personalArena(e).startsWith("data://localhost/arena/"));
	}

	@Test
	public void putChangesAnEntityAndSubscribersHearOfIt() throws Exception {
		WSClient c = WSClient.signIn("owner"), other = WSClient.signIn("owner");
		JSONObject e = attach(c, "Before");
		// Subscribing returns the current value; other, a second connection of the same user, then
		// puts the change and c is sent the new entity as a message whose first arg holds it.
		assertEquals("Before", arg(c.call("DataStore", "subscribe", "value", e.getString("_id"), c.handler("DataHandler")), "value").getString("profilename"));
		e.put("profilename", "After");
		assertEquals(success, methods(other.call("DataStore", "put", "success", e, other.handler("IdempotentHandler"))));
		JSONObject heard = c.messages.poll(10, TimeUnit.SECONDS);
		assertEquals("After", heard.getJSONArray("args").getJSONObject(0).getString("profilename"));
		// A put for an id that was never created fails.
		assertEquals(failure, methods(other.call("DataStore", "put", "success", object(PERSONA, "_id", "data://localhost/entity/999999"), other.handler("IdempotentHandler"))));
	}

	@Test
	public void createArenaMakesAnArenaOnABenchOfTheParent() throws Exception {
		WSClient c = WSClient.signIn("owner");
		JSONObject parent = object(ARENA, "_id", personalArena(attach(c, "x")));
		// The new arena is made on bench me of parent and returned as value before success; a
		// bench name the parent lacks fails, and the new arena accepts a bench of its own.
		List<JSONObject> r = c.call("DataStore", "createArena", "success", parent, "me", object(ARENA, "title", "Shared"), c.handler("DataHandler"));
		assertEquals(List.of("value", "success"), methods(r));
		assertEquals("Shared", arg(r, "value").getString("title"));
		assertTrue(arg(r, "value").getString("_id").startsWith("data://localhost/arena/"));
		assertEquals(failure, methods(c.call("DataStore", "createArena", "success", parent, "nope", object(ARENA), c.handler("DataHandler"))));
		assertEquals(success, methods(c.call("DataStore", "addBench", "success", arg(r, "value"), "members", new JSONArray(), c.handler("IdempotentHandler"))));
	}

	@Test
	public void addBenchAddsABenchOfThatNameOnce() throws Exception {
		WSClient c = WSClient.signIn("owner");
		String pa = personalArena(attach(c, "x"));
		assertEquals(success, methods(c.call("DataStore", "addBench", "success", object(ARENA, "_id", pa), "members", new JSONArray(), c.handler("IdempotentHandler"))));
		JSONArray benches = arg(c.call("DataStore", "subscribe", "value", pa, c.handler("DataHandler")), "value").getJSONArray("_benches");
		assertEquals(pa.replace("data:", "bench:") + "/members", benches.getJSONObject(1).getString("_id"));
		// Adding a bench name the arena already has fails.
		assertEquals(failure, methods(c.call("DataStore", "addBench", "success", object(ARENA, "_id", pa), "members", new JSONArray(), c.handler("IdempotentHandler"))));
	}

	@Test
	public void joinPutsAPersonaOnABench() throws Exception {
		WSClient c = WSClient.signIn("owner");
		JSONObject arena = object(ARENA, "_id", personalArena(attach(c, "x")));
		assertEquals(success, methods(c.call("DataStore", "join", "success", arena, "me", object(PERSONA, "profilename", "Member"), c.handler("IdempotentHandler"))));
		// Joining needs a persona, so JSONObject.NULL fails; the owner may also join the domain's
		// public bench.
		assertEquals(failure, methods(c.call("DataStore", "join", "success", arena, "me", JSONObject.NULL, c.handler("IdempotentHandler"))));
		assertEquals(success, methods(c.call("DataStore", "join", "success", object(ARENA, "_id", "rallavan://localhost/domain"), "public", object(PERSONA, "profilename", "Owner"), c.handler("IdempotentHandler"))));
	}

	/**
	 * Set only by NotAnFLType's static initialiser; the server runs in this JVM, so initialising
	 * that class there would set this very flag.
	 */
	static boolean initialised;

	public static class NotAnFLType {
		static {
			initialised = true;
		}
	}

	@Test
	public void anObjectOfAClassThatIsNotAnFLTypeIsRefusedAndNotInitialised() throws Exception {
		WSClient c = WSClient.signIn("owner");
		// The server refuses a type name that is not an FL type, surfacing through call as an
		// AssertionError, and must do so without initialising the class.
		assertThrows(AssertionError.class, () -> c.call("DataStore", "put", "success", object(NotAnFLType.class.getName()), c.handler("IdempotentHandler")));
		assertFalse(initialised);
	}

	@Test
	public void aUserChangesNoEntityOrArenaOfAnother() throws Exception {
		JSONObject e = attach(WSClient.signIn("owner"), "Owned");
		Browser b = new Browser().login("stranger");
		// stranger registers as a new user in one chain of requests and then opens the socket with
		// its own token and secret.
		b.post("/register", "operation", "New User").post("/newUserProfile", "profilename", "Stranger").get("/loginComplete").expect(200, null);
		WSClient s = new WSClient(b.header("X-Rallavan-Token"), b.header("X-Rallavan-Secret"));
		// put, addBench and join against the owner's entity, the owner's personal arena and the
		// domain's public bench must each fail for stranger.
		assertEquals(failure, methods(s.call("DataStore", "put", "success", e, s.handler("IdempotentHandler"))));
		assertEquals(failure, methods(s.call("DataStore", "addBench", "success", object(ARENA, "_id", personalArena(e)), "theirs", new JSONArray(), s.handler("IdempotentHandler"))));
		assertEquals(failure, methods(s.call("DataStore", "join", "success", object(ARENA, "_id", "rallavan://localhost/domain"), "public", object(PERSONA, "profilename", "S"), s.handler("IdempotentHandler"))));
	}

	@Test
	public void publishLinksAnEntityToBenchesOfAnArena() throws Exception {
		WSClient c = WSClient.signIn("owner");
		JSONObject e = attach(c, "Published");
		JSONObject arena = object(ARENA, "_id", personalArena(e));
		// Publishing to bench me of the entity's own arena succeeds; a bench name the arena lacks
		// fails.
		assertEquals(success, methods(c.call("DataStore", "publish", "success", e, arena, new JSONArray(List.of("me")), c.handler("IdempotentHandler"))));
		assertEquals(failure, methods(c.call("DataStore", "publish", "success", e, arena, new JSONArray(List.of("nope")), c.handler("IdempotentHandler"))));
	}

	@Test
	public void putMyStoresTheUsersObjectOfATypeForMyToFind() throws Exception {
		WSClient c = WSClient.signIn("owner");
		// A typeof wireable names a type; putMy stores the caller's object under it, my returns
		// that object as value, and a type never stored gives missing before success.
		JSONObject type = new JSONObject().put("_wireable", "typeof").put("name", "org.example.Settings");
		assertEquals(success, methods(c.call("DataStore", "putMy", "success", type, object(PERSONA, "profilename", "Mine"), c.handler("IdempotentHandler"))));
		List<JSONObject> r = c.call("DataStore", "my", "success", type, c.handler("DataHandler"));
		assertEquals("Mine", arg(r, "value").getString("profilename"));
		JSONObject never = new JSONObject().put("_wireable", "typeof").put("name", "org.example.Never");
		assertEquals(List.of("missing", "success"), methods(c.call("DataStore", "my", "success", never, c.handler("DataHandler"))));
	}

	@Test
	public void secondaryKeysFindEntitiesByTheirKeyFields() throws Exception {
		WSClient c = WSClient.signIn("owner");
		JSONObject e = attach(c, "Keyed");
		String aid = personalArena(e);
		JSONArray name = new JSONArray(List.of("name"));
		// Creating keyset byName twice fails on the second call.
		assertEquals(success, methods(c.call("DataStore", "createSecondaryKeyset", "success", aid, "byName", name, c.handler("IdempotentHandler"))));
		assertEquals(failure, methods(c.call("DataStore", "createSecondaryKeyset", "success", aid, "byName", name, c.handler("IdempotentHandler"))));
		// The entity stored under key [keyed] is found again by that key; an absent key gives
		// missing before success, and an empty key string fails.
		assertEquals(success, methods(c.call("DataStore", "putSecondary", "success", aid, "byName", new JSONArray(List.of("keyed")), e, c.handler("IdempotentHandler"))));
		assertEquals(e.getString("_id"), arg(c.call("DataStore", "secondaryKey", "success", aid, "byName", new JSONArray(List.of("keyed")), c.handler("DataHandler")), "value").getString("_id"));
		assertEquals(List.of("missing", "success"), methods(c.call("DataStore", "secondaryKey", "success", aid, "byName", new JSONArray(List.of("other")), c.handler("DataHandler"))));
		assertEquals(failure, methods(c.call("DataStore", "secondaryKey", "success", aid, "byName", new JSONArray(List.of("")), c.handler("DataHandler"))));
	}
}
