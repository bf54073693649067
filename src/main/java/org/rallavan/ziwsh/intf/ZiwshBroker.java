package org.rallavan.ziwsh.intf;

/** Where the services that websocket clients call are registered. */
public interface ZiwshBroker {
	<T> void register(Class<T> contract, T impl);
	ClassLoader getClassLoader();
}
