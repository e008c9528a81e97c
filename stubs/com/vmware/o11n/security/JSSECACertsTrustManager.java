// Stand-in for the orchestration server's SDK class of the same name (the server is not here).
package com.vmware.o11n.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the JDK's default trust manager trusts: the store that javax.net.ssl.trustStore
 * names, else the JDK's jssecacerts, else its cacerts.
 */
public class JSSECACertsTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;

	public JSSECACertsTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		X509TrustManager found = null;
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager)
				found = (X509TrustManager) tm;
		}
		if (found == null)
			throw new GeneralSecurityException("No X509 trust manager");
		trustManager = found;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
