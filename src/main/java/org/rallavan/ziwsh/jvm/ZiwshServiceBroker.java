package org.rallavan.ziwsh.jvm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;

/** The services that websocket clients call, by the name of their contract. */
public class ZiwshServiceBroker implements ZiwshBroker {
	private final Map<String, Object> services = new ConcurrentHashMap<>();
	private final ClassLoader loader;

	public ZiwshServiceBroker(@Param("loader") ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	public <T> void register(Class<T> contract, T impl) {
		services.put(contract.getName(), impl);
	}

	@Override
	public ClassLoader getClassLoader() {
		return loader;
	}
}
