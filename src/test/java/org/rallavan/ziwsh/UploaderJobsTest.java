/*
 * Drives the Uploader socket service as the domain owner and checks its records through secondary
 * keysets of the apps arena. The class setup provides flascklib 1.0 once, and later tests declare
 * packages and module libraries whose names carry run, so each run uses fresh names. A file is
 * uploaded by asking provideFile for a content object and writing the text to it. deploy turns a
 * package's sources and assemblies into stored js and flim objects, whose classes a new
 * RallavanClassLoader can load.
 */
package org.rallavan.ziwsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.rallavan.ziwsh.WSClient.arg;
import static org.rallavan.ziwsh.WSClient.methods;
import static org.rallavan.ziwsh.WSClient.object;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.rallavan.content.aws.AWSContentStorage;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.servlet.ServerFixture;
import org.rallavan.tdastore.ZiidRangeProvider;

public class UploaderJobsTest {
	/**
	 * Arena holding the package records; lookup queries its packageByName and packageByNameVersion
	 * keysets.
	 */
	private static final String apps = "data://localhost/arena/apps";
	private static final List<String> success = List.of("success"), failure = List.of("failure");
	/**
	 * The current time in milliseconds written in base 36, so names such as
	 * org.example.p<run>files differ from run to run.
	 */
	private static final String run = Long.toString(System.currentTimeMillis(), 36);
	private static WSClient c;

	@BeforeClass
	public static void provideTheFlasckLib() throws Exception {
		ServerFixture.start();
		// flascklib 1.0 must exist before any newPackage, whose version record refers to it; c is
		// one connection shared by every test.
		c = WSClient.signIn("owner");
		assertEquals(success, methods(c.call("Uploader", "provideFlasckLib", "success", "1.0", js("flas.js"), js("flas-test.js"), c.handler("IdempotentHandler"))));
	}

	private static JSONArray js(String key) {
		// A one-element array of contentObject wireables keyed lib/<key>; the key is only
		// referenced, and no content is written to it.
		return new JSONArray().put(new JSONObject().put("_wireable", "contentObject").put("key", "lib/" + key));
	}

	private static JSONObject lookup(String keyset, String... key) throws Exception {
		// The varargs are the keyset's fields in order, as in lookup("packageByNameVersion",
		// "flascklib", "1.0").
		return arg(c.call("DataStore", "secondaryKey", "success", apps, keyset, new JSONArray(key), c.handler("DataHandler")), "value");
	}

	private static String newPackage(String name, String... modules) throws Exception {
		String pkg = "org.example.p" + run + name;
		// Declares version 1.0 of org.example.p<run><name> with the given module names and an
		// empty second list.
		assertEquals(success, methods(c.call("Uploader", "newPackage", "success", pkg, "1.0", new JSONArray(modules), new JSONArray(), c.handler("IdempotentHandler"))));
		return pkg;
	}

	private static List<JSONObject> provideFile(String pkg, String kind, String file, String text) throws Exception {
		List<JSONObject> r = c.call("Uploader", "provideFile", "success", pkg, "1.0", kind, file, c.handler("FileProvider"));
		// An accepted kind replies uploadTo then success, and only then is the text written; a
		// refused kind or unknown package replies failure alone, so text may be null there.
		if (r.size() > 1)
			ContentStoreJobsTest.writeAndRead(arg(r, "uploadTo"), text);
		return r;
	}

	@Test
	public void theLibrariesAreFoundByNameAndVersion() throws Exception {
		// A provided library is found by name, giving latestVersion, and by name and version,
		// listing its live js objects.
		assertEquals("1.0", lookup("packageByName", "flascklib").getString("latestVersion"));
		assertEquals("lib/flas.js", lookup("packageByNameVersion", "flascklib", "1.0").getJSONArray("livejs").getJSONObject(0).getString("key"));
		String mod = "mod" + run;
		assertEquals(success, methods(c.call("Uploader", "provideModuleLib", "success", mod, "2.0", js("mod.js"), js("mod-test.js"), c.handler("IdempotentHandler"))));
		assertEquals("2.0", lookup("packageByName", mod).getString("latestVersion"));
	}

	@Test
	public void aNewPackageRefersToTheFlasckLibAndItsModules() throws Exception {
		String mod = "mod" + run + "n";
		c.call("Uploader", "provideModuleLib", "success", mod, "2.0", js("mod.js"), js("mod-test.js"), c.handler("IdempotentHandler"));
		JSONObject cpv = lookup("packageByNameVersion", newPackage("uses", mod), "1.0");
		// The package version refers to the flascklib record and to each module's record by their
		// _id.
		assertEquals(lookup("packageByNameVersion", "flascklib", "1.0").getString("_id"), cpv.getJSONObject("flascklib").getString("refersTo"));
		assertEquals(lookup("packageByNameVersion", mod, "2.0").getString("_id"), cpv.getJSONArray("modules").getJSONObject(0).getString("refersTo"));
		// A module name with no record makes newPackage fail.
		assertEquals(List.of("failure"), methods(c.call("Uploader", "newPackage", "success", "org.example.none", "1.0", new JSONArray(List.of("nosuch")), new JSONArray(), c.handler("IdempotentHandler"))));
	}

	@Test
	public void filesAndWebzipsAreListedByTheVersion() throws Exception {
		String pkg = newPackage("files");
		// unitTests is an accepted kind and docs is not; the file later shows under unitTests with
		// a key ending in its name.
		assertEquals(List.of("uploadTo", "success"), methods(provideFile(pkg, "unitTests", "test.fl", "tests")));
		assertEquals(failure, methods(provideFile(pkg, "docs", "readme.txt", null)));
		assertEquals(failure, methods(provideFile("org.example.nosuch", "sources", "a.fl", null)));
		JSONObject zip = new JSONObject().put("_wireable", "contentObject").put("key", "zips/web.zip");
		// webzips records the given zip objects on the version as passed.
		assertEquals(success, methods(c.call("Uploader", "webzips", "success", pkg, "1.0", new JSONArray().put(zip), c.handler("IdempotentHandler"))));
		JSONObject cpv = lookup("packageByNameVersion", pkg, "1.0");
		assertTrue(cpv.getJSONArray("unitTests").getJSONObject(0).getString("key").endsWith("/test.fl"));
		assertEquals("zips/web.zip", cpv.getJSONArray("webzips").getJSONObject(0).getString("key"));
	}

	@Test
	public void deployStoresTheCompiledPackageAndItsClassesLoad() throws Exception {
		String pkg = "org.example.p" + run + "app", mod = "mod" + run + "d", dep = "dep" + run;
		c.call("Uploader", "provideModuleLib", "success", mod, "2.0", js("mod.js"), js("mod-test.js"), c.handler("IdempotentHandler"));
		c.call("Uploader", "provideModuleLib", "success", dep, "3.0", js("dep.js"), new JSONArray(), c.handler("IdempotentHandler"));
		// The package uses one module and lists dep in the second list, then gets one source and
		// one assembly before deploy.
		assertEquals(success, methods(c.call("Uploader", "newPackage", "success", pkg, "1.0", new JSONArray(List.of(mod)), new JSONArray(List.of(dep)), c.handler("IdempotentHandler"))));
		provideFile(pkg, "sources", "Hello.fl", "hello world");
		provideFile(pkg, "assemblies", "app.fa", "title: Hello App");
		assertEquals(success, methods(c.call("Uploader", "deploy", "success", pkg, "1.0", c.handler("IdempotentHandler"))));
		assertEquals("1.0", lookup("packageByName", pkg).getString("latestVersion"));
		JSONObject cpv = lookup("packageByNameVersion", pkg, "1.0");
		assertTrue(cpv.getBoolean("deployed"));
		// Deploy stores the js and flim under packages/<kind>/<pkg>/1.0/ and the assembly under
		// its assembler id, whose title comes from the assembly text.
		assertEquals("packages/js/" + pkg + "/1.0/" + pkg + ".js", cpv.getJSONArray("livejs").getJSONObject(0).getString("key"));
		assertEquals("packages/flim/" + pkg + "/1.0/" + pkg + ".flim", cpv.getJSONArray("flim").getJSONObject(0).getString("key"));
		JSONObject assembly = arg(c.call("DataStore", "subscribe", "value", "assembler://localhost/assembly/" + pkg, c.handler("DataHandler")), "value");
		assertEquals("Hello App", assembly.getString("title"));

		// An entity of the deployed type Hello can be created at once.
		JSONObject hello = arg(c.call("DataStore", "attachPersonalArena", "created", object(pkg + ".Hello", "to", "you"), c.handler("EntityCreated")), "created");
		assertEquals(pkg + ".Hello", hello.getString("_type"));
		// A new class loader over the same content storage loads Hello again, showing the compiled
		// classes were stored and not only kept in memory; its SOURCE field holds the source text.
		RallavanClassLoader restarted = new RallavanClassLoader(getClass().getClassLoader(), new AWSContentStorage("rallavan", new ZiidRangeProvider()));
		assertEquals("hello world", restarted.loadClass(pkg + ".Hello").getField("SOURCE").get(null));
	}

	@Test
	public void deployFailsForASourceTheCompilerRejectsOrAnUnknownPackage() throws Exception {
		String pkg = newPackage("bad");
		// This source name is refused at deploy, and the failure's first argument names the file
		// and the reason.
		provideFile(pkg, "sources", "not-a-name.fl", "text");
		List<JSONObject> r = c.call("Uploader", "deploy", "success", pkg, "1.0", c.handler("IdempotentHandler"));
		assertEquals(failure, methods(r));
		assertEquals("not-a-name.fl: not a FLAS source name", r.get(0).getJSONArray("args").getString(0));
		assertEquals(failure, methods(c.call("Uploader", "deploy", "success", "org.example.nosuch", "1.0", c.handler("IdempotentHandler"))));
		String unwritten = newPackage("unwritten");
		// provideFile is called without writing to the upload object, so deploy fails, and its
		// message must contain no Java stack trace lines.
		c.call("Uploader", "provideFile", "success", unwritten, "1.0", "sources", "Gone.fl", c.handler("FileProvider"));
		r = c.call("Uploader", "deploy", "success", unwritten, "1.0", c.handler("IdempotentHandler"));
		assertEquals(failure, methods(r));
		assertFalse(r.get(0).toString(), r.get(0).getJSONArray("args").getString(0).contains("\tat "));
	}
}
