/*
 * Lets a setup step install a server's class loader, transaction manager, broker, dispatcher and
 * web socket finder, and read the loader back.
 */
package org.rallavan.coreimpl;

import org.flasck.jvm.container.Dispatcher;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;

public interface RallavanWiring {
	RallavanClassLoader getLoader();
	void provideLoader(RallavanClassLoader loader);
	void provideTxMgr(TxManager txmgr);
	void provideBroker(ZiwshBroker broker);
	void provideDispatcher(Dispatcher dispatcher);
	void provideWebSocketFinder(WebSocketFinder wsf);
}
