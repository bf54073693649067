/*
 * Holds the server's shared collaborators, set one at a time through provide methods and read
 * through getters. Nothing is set by a constructor, so each getter returns null until its provide
 * method has run. It also creates evaluation contexts as new units of work from the transaction
 * manager, and rejects both mock-creation requests.
 */
package org.rallavan.coreimpl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.ContractHolder;
import org.flasck.jvm.container.Dispatcher;
import org.flasck.jvm.container.FLCard;
import org.flasck.jvm.container.FLEnvironment;
import org.flasck.jvm.container.MockAgent;
import org.flasck.jvm.container.MockCard;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.EvalContextFactory;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.zinutils.exceptions.NotImplementedException;

public class ServerEnvironment implements FLEnvironment, EvalContextFactory, RallavanWiring {
	private RallavanClassLoader loader;
	private TxManager txmgr;
	private ZiwshBroker broker;
	private Dispatcher dispatcher;
	private WebSocketFinder wsf;
	private UOWExecutor uowexec;
	private HandlerNameProvider nameProvider;

	public RallavanClassLoader getLoader() {
		return loader;
	}
	
	public ZiwshBroker getBroker() {
		return broker;
	}

	public Dispatcher getDispatcher() {
		return dispatcher;
	}

	public TxManager getTxMgr() {
		return txmgr;
	}

	@Override
	public EvalContext newContext() {
		// Needs provideTxMgr to have been called first; otherwise txmgr is null and this throws
		// NullPointerException.
		return txmgr.newUnit();
	}
	
	public UOWExecutor getUOWExec() {
		return uowexec;
	}

	public void provideLoader(RallavanClassLoader loader) {
		this.loader = loader;
	}

	public void provideBroker(ZiwshBroker broker) {
		this.broker = broker;
	}

	public void provideDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void provideWebSocketFinder(WebSocketFinder wsf) {
		this.wsf = wsf;
	}

	public void provideTxMgr(TxManager txmgr) {
		this.txmgr = txmgr;
	}

	/**
	 * Both mock factories always throw NotImplementedException in this environment.
	 */
	public MockAgent mockAgent(FLEvalContext cxt, ContractHolder agent) {
		throw new NotImplementedException();
	}

	public MockCard mockCard(FLEvalContext cxt, FLCard card) {
		throw new NotImplementedException();
	}

	public WebSocketFinder getWebSocketFinder() {
		return wsf;
	}

	/**
	 * This and provideNameProvider are not part of RallavanWiring, so they must be called on
	 * ServerEnvironment directly.
	 */
	public void provideUOWExec(UOWExecutor uowexec) {
		this.uowexec = uowexec;
	}

	public HandlerNameProvider getNameProvider() {
		return nameProvider;
	}

	public void provideNameProvider(HandlerNameProvider nameProvider) {
		this.nameProvider = nameProvider;
	}

}
