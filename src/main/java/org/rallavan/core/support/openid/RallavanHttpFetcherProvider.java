/*
 * Supplies openid4java HTTP fetchers built on the SSL context given at construction; each get call
 * builds a new RallavanHttpCache from that context.
 */
package org.rallavan.core.support.openid;

import com.google.inject.Provider;

import javax.net.ssl.SSLContext;

import org.openid4java.util.HttpFetcher;

public class RallavanHttpFetcherProvider implements Provider<HttpFetcher> {

	private final SSLContext sc;

	public RallavanHttpFetcherProvider(SSLContext sc) {
		this.sc = sc;
	}
	
	@Override
	public HttpFetcher get() {
		return new RallavanHttpCache(sc);
	}

}
