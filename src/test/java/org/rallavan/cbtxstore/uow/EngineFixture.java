/*
 * Builds the id factory, storage and transaction manager a test unit needs, and links them through
 * one server environment; tests then open units through unit, each tagged with the host it works
 * for.
 */
package org.rallavan.cbtxstore.uow;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.transactions.Transactions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.rallavan.cbtxstore.couchbaseUtil.CreateSeedNodes;
import org.rallavan.common.UOWHost;
import org.rallavan.common.ZiIdURIFactory;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.ContentStorage;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.rallavan.tdastore.gls.UnitOfWork;

/** The unit-of-work engine over the Couchbase stand-in, joined as the start joins it. */
public class EngineFixture {
	/**
	 * Static, so every fixture shares this single-thread scheduler for delayed tasks.
	 */
	public static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1);
	/**
	 * Each fixture gets a fresh range provider, so its id numbers start again from 1.
	 */
	public final ZiIdFactory factory = new ZiIdURIFactory(new ZiidRangeProvider());
	public final ServerEnvironment env = new ServerEnvironment();
	public final CouchbaseTDAStorage storage;
	public final CouchbaseTxManager txmgr;

	public EngineFixture(ContentStorage cs) {
		// Connects to a local cluster with fixed credentials; the default collection of the test
		// bucket holds the records.
		Cluster cluster = CreateSeedNodes.create(ClusterEnvironment.create(), "localhost", "user", "pwd");
		storage = new CouchbaseTDAStorage(cluster.bucket("test").defaultCollection(), cs);
		// Logic runs on a cached thread pool, and delayed tasks go to the schedule method of the
		// shared timer.
		txmgr = new CouchbaseTxManager(env, storage, Executors.newCachedThreadPool(), timer::schedule, Transactions.create(cluster));
		// The environment gets the manager only after it is built, because the manager's
		// constructor takes the environment.
		env.provideTxMgr(txmgr);
	}

	public UnitOfWork unit(String host) {
		UnitOfWork ret = txmgr.newUnit();
		// Each unit carries a UOWHost trait that names its host.
		ret.trait(UOWHost.class, new UOWHost(host));
		return ret;
	}
}
