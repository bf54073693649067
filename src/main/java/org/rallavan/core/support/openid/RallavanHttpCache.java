package org.rallavan.core.support.openid;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.HttpClients;
import org.openid4java.util.HttpCache;
import org.openid4java.util.HttpFetcher;
import org.zinutils.reflection.Reflection;

/**
 * An HttpCache that also serves as the HttpFetcher, so every fetch goes through a client built on
 * the given SSL context.
 */
public class RallavanHttpCache extends HttpCache implements HttpFetcher {

	public RallavanHttpCache(SSLContext sc) {
		// HttpCache holds its client in a private field, so replace it reflectively
		Reflection.setField(this, "_client", HttpClients.custom().setSSLContext(sc).build());
	}
}
