/*
 * Configures an openid4java ConsumerManager with injected association and nonce stores, choosing
 * its realm verifier, discovery and HTTP fetchers by a switch read once at class load. The switch
 * is on when either the RALLAVAN_DISABLE_OPENID_CERTS environment variable or the
 * rallavan.disable.openid.certs system property equals "disable"; any other value, or none, leaves
 * it off.
 */
package org.rallavan.servlet;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.openid4java.consumer.ConsumerAssociationStore;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.NonceVerifier;
import org.openid4java.discovery.Discovery;
import org.openid4java.discovery.html.HtmlResolver;
import org.openid4java.discovery.yadis.YadisResolver;
import org.openid4java.server.RealmVerifierFactory;
import org.openid4java.util.HttpFetcherFactory;
import org.rallavan.ziwsh.intf.Param;

public class RallavanConsumerManager extends ConsumerManager {
	private static final String disableCertOption = System.getenv("RALLAVAN_DISABLE_OPENID_CERTS");
	private static final String disableCertProp = System.getProperty("rallavan.disable.openid.certs");
	private static final boolean disableCerts = "disable".equals(disableCertOption) || "disable".equals(disableCertProp);

	public RallavanConsumerManager(@Param("assocStore") ConsumerAssociationStore assocStore,
							 @Param("privateAssociationStore") ConsumerAssociationStore privateStore,
							 @Param("nonceVerifier") NonceVerifier nonceVerifier) throws Exception {
		// The helpers are static because the super call must come first, before any instance state
		// exists.
		super(realmVerifierFactory(), discovery(), httpFetcherFactory());
		this.setAssociations(assocStore);
		this.setPrivateAssociationStore(privateStore);
		this.setNonceVerifier(nonceVerifier);
    }

	private static RealmVerifierFactory realmVerifierFactory() throws Exception {
		if (disableCerts) {
			return new RealmVerifierFactory(new YadisResolver(httpFetcherFactory()));
		} else {
			return new RealmVerifierFactory(new YadisResolver(httpFetcherFactory()));
		}
	}
	
	private static Discovery discovery() throws Exception {
		if (disableCerts) {
			// Both resolvers get fetchers from httpFetcherFactory so discovery shares its SSL
			// setup; the XRI resolver is the library's default.
			return new Discovery(new HtmlResolver(httpFetcherFactory()), new YadisResolver(httpFetcherFactory()), Discovery.getXriResolver());
		} else {
			return new Discovery();
		}
	}
	
	private static HttpFetcherFactory httpFetcherFactory() throws Exception {
		if (disableCerts) {
			// Uses the JVM's default SSLContext with Apache HttpClient's browser-compatible
			// hostname verifier; each call builds a new factory.
			SSLContext sc = SSLContext.getDefault();
			return new HttpFetcherFactory(sc, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} else
			return new HttpFetcherFactory();
	}

}
