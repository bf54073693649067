/*
 * Checks that the fetcher from RallavanHttpFetcherProvider uses the SSLContext it is given, so a
 * context that accepts no certificate makes a fetch from the provider's https address fail.
 */
package org.rallavan.core.support.openid;

import static org.junit.Assert.assertThrows;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.rallavan.servlet.ServerFixture;

public class RallavanHttpCacheTest {
	@Test
	public void aFetchTrustsOnlyWhatTheGivenSSLContextTrusts() throws Exception {
		KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream gives an empty key store, so the trust managers built from it
		// accept no certificate at all.
		none.load(null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(none);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, tmf.getTrustManagers(), null);
		assertThrows(SSLException.class, () -> new RallavanHttpFetcherProvider(sc).get().get(ServerFixture.op + "/user/owner"));
	}
}
