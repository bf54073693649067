/*
 * Wires and starts the whole server. main loads a properties file and blocks on the Jetty server,
 * while start builds the shared pieces in dependency order. One in-memory sequence provider backs
 * both the id factory and the AWS content storage. Records go through Couchbase transactions via
 * CouchbaseTDAStorage and CouchbaseTxManager, which the ServerEnvironment exposes. The data store,
 * content store and code uploader are built around one Ziwsh broker, and HTTP routes are served by
 * a TDAHandler placed behind the /ws WebSocket upgrade handler.
 */
package org.rallavan.coreimpl;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.transactions.Transactions;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.InMemoryConsumerAssociationStore;
import org.openid4java.consumer.InMemoryNonceVerifier;
import org.rallavan.DataStore;
import org.rallavan.cbtxstore.couchbaseUtil.CreateSeedNodes;
import org.rallavan.cbtxstore.uow.CouchbaseTDAStorage;
import org.rallavan.cbtxstore.uow.CouchbaseTxManager;
import org.rallavan.common.ZiIdURIFactory;
import org.rallavan.content.aws.AWSContentStorage;
import org.rallavan.interfaces.SecurityStore;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.rallavan.ziwsh.BrokerDelegate;
import org.rallavan.services.contentstore.RallavanContentStore;
import org.rallavan.services.datastore.RallavanDataStore;
import org.rallavan.services.uploader.RallavanCodeUploader;
import org.rallavan.servlet.AdditionalLogin;
import org.rallavan.servlet.CompleteDomain;
import org.rallavan.servlet.CreateDomain;
import org.rallavan.servlet.FreemarkerTemplatingEngine;
import org.rallavan.servlet.Index;
import org.rallavan.servlet.Login;
import org.rallavan.servlet.LoginCompleteAction;
import org.rallavan.servlet.Logout;
import org.rallavan.servlet.NewUserProfile;
import org.rallavan.servlet.OpenIdCallbackAction;
import org.rallavan.servlet.RallavanConsumerManager;
import org.rallavan.servlet.Register;
import org.rallavan.servlet.tda.TDAHandler;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.jvm.TokenWebSocketFinder;
import org.rallavan.ziwsh.jvm.ZiwshEndpoint;
import org.rallavan.ziwsh.jvm.ZiwshServiceBroker;
import org.zinutils.utils.IRandom;

/** Starts the server with the settings of the file named on the command line. */
public class Main {
	/**
	 * Defaults to config/rallavan.properties when no argument is given. The reader is closed even
	 * if loading fails, and join() keeps the main thread alive until the server stops.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader r = new FileReader(args.length > 0 ? args[0] : "config/rallavan.properties")) {
			settings.load(r);
		}
		start(settings).join();
	}

	public static Server start(Properties settings) throws Exception {
		// These two scheduler threads serve both the UOW executor's scheduled tasks and the
		// TDAHandler's timers.
		ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
		// This unbounded cached pool is shared by the transaction manager and the code uploader.
		ExecutorService exec = Executors.newCachedThreadPool();
		// One provider so the id factory and content storage draw from the same in-memory
		// sequences. Numbers start again at each run; for example, the first next("data",
		// "entity") returns 1.
		ZiidRangeProvider ranges = new ZiidRangeProvider();
		ZiIdFactory factory = new ZiIdURIFactory(ranges);
		ServerEnvironment env = new ServerEnvironment();
		AWSContentStorage cs = new AWSContentStorage(settings.getProperty("publicBucket"), ranges);
		// The loader reads through the content storage, and the broker later takes it from env, so
		// it must be provided first.
		env.provideLoader(new RallavanClassLoader(Main.class.getClassLoader(), cs));
		// Uses the couchbase, couchbaseUser and couchbasePassword settings. The bucket setting
		// then picks the bucket whose default collection holds every record.
		Cluster cluster = CreateSeedNodes.create(ClusterEnvironment.create(), settings.getProperty("couchbase"), settings.getProperty("couchbaseUser"), settings.getProperty("couchbasePassword"));
		TDAStorage storage = new CouchbaseTDAStorage(cluster.bucket(settings.getProperty("bucket")).defaultCollection(), cs);
		// ScheduledExecutorService.schedule serves as the UOWExecutor, so scheduled unit-of-work
		// steps run on the timer pool.
		UOWExecutor uowexec = timer::schedule;
		env.provideUOWExec(uowexec);
		// Needs env, storage and both executors, so those are built first; env is given the
		// manager afterwards.
		CouchbaseTxManager txmgr = new CouchbaseTxManager(env, storage, exec, uowexec, Transactions.create(cluster));
		env.provideTxMgr(txmgr);
		RallavanServer core = new RallavanServer(factory);
		SecurityStore securityStore = new TDASecurityStore(factory);
		TemplateEngine te = new FreemarkerTemplatingEngine(new File("."), settings.getProperty("templateDir"));
		// Association stores and nonce verifier live in memory, so OpenID state does not survive a
		// restart. 300 is the age limit given to InMemoryNonceVerifier.
		ConsumerManager consumer = new RallavanConsumerManager(new InMemoryConsumerAssociationStore(), new InMemoryConsumerAssociationStore(), new InMemoryNonceVerifier(300));
		// An anonymous IRandom that overrides nothing.
		IRandom random = new IRandom() {
		};
		// The token web-socket finder and the three services below are all given this broker.
		ZiwshServiceBroker broker = new ZiwshServiceBroker(env.getLoader());
		env.provideBroker(broker);
		env.provideWebSocketFinder(new TokenWebSocketFinder(broker));
		// Only the data store is kept, and the uploader uses it. The references to the content
		// store and uploader are not kept here.
		DataStore ds = new RallavanDataStore(broker, storage, factory);
		new RallavanContentStore(broker, cs);
		new RallavanCodeUploader(ds, storage, cs, broker, exec, txmgr, factory);

		String uri = settings.getProperty("rallavanUri");
		// prefixPort and port must be integer strings; a missing or malformed value makes
		// Integer.parseInt throw NumberFormatException, and start fails.
		int prefixPort = Integer.parseInt(settings.getProperty("prefixPort"));
		String publicKey = settings.getProperty("publicKey");
		// Each route registers a supplier of its handler rather than a handler instance.
		TDAHandler http = new TDAHandler(timer);
		http.route("/", () -> new Index(te));
		http.route("/createDomain", () -> new CreateDomain(txmgr, factory, prefixPort, publicKey, te));
		http.route("/completeDomain", () -> new CompleteDomain(txmgr, factory, core, ds, prefixPort, te));
		http.route("/login", () -> new Login(uri, random, consumer, txmgr, storage, core, securityStore, te, factory));
		http.route("/openid_callback", () -> new OpenIdCallbackAction(uri, random, consumer, txmgr, storage, core, securityStore, te, factory));
		http.route("/loginComplete", () -> new LoginCompleteAction(uri, random, consumer, txmgr, storage, core, securityStore, te, factory));
		http.route("/register", () -> new Register(uri, random, consumer, txmgr, storage, core, securityStore, te, factory));
		http.route("/newUserProfile", () -> new NewUserProfile(uri, random, consumer, txmgr, storage, core, securityStore, te, factory));
		http.route("/additionalLogin/{old}", () -> new AdditionalLogin(uri, random, consumer, txmgr, storage, core, securityStore, te, factory));
		http.route("/logout", () -> new Logout(random, consumer, txmgr, storage, core, securityStore, te, factory));

		Server server = new Server(Integer.parseInt(settings.getProperty("port")));
		// The upgrade handler wraps the HTTP router, so /ws takes WebSocket upgrades while other
		// requests reach the routes.
		WebSocketUpgradeHandler ws = ZiwshEndpoint.upgrade(server, "/ws", env, new BrokerDelegate(factory), env.getWebSocketFinder());
		ws.setHandler(http);
		server.setHandler(ws);
		// Returns once started; callers that need to block must join the returned server.
		server.start();
		return server;
	}
}
