/*
 * Receives a host name and a port through one callback.
 */
package org.rallavan.server.tda;

public interface ProvideHostInfo {
	void provideHost(String name, int port);
}
