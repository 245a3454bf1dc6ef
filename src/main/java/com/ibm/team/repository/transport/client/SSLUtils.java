package com.ibm.team.repository.transport.client;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class SSLUtils {
	private static final Log _log = LogFactory.getLog(SSLUtils.class);
	
	/**
	 * Flag indicating if the trust manager and hostname verifier should verify the validity of the SSL certificates
	 * (true when not set)
	 */
	public static final String VALIDATE_CERTS_PROP = "com.ibm.team.clm.ssl.validateCertificates";
	
	/**
	 * Flag controlling whether the secure or trusting trust manager is used. This setting will override
	 * VALIDATE_CERTS_PROP.
	 */
	public static final String USE_SECURE_TRUST_MANAGER_PROP = "com.ibm.team.clm.ssl.useSecureTrustManager";
	
	/**
	 * Flag controlling whether the secure or trusting hostname verifier is used. This setting will override
	 * VALIDATE_CERTS_PROP.
	 */
	public static final String USE_SECURE_HOSTNAME_VERIFIER_PROP = "com.ibm.team.clm.ssl.useSecureHostnameVerifier";

	/**
	 * Property name holding the client default SSL protocol to be used by standard SSL contexts.
	 */
	public static final String CLIENT_SSL_PROTOCOL_PROPERTY = "com.ibm.team.repository.transport.client.protocol"; //$NON-NLS-1$

	private static final TrustingTrustManager trustingTM = new TrustingTrustManager();
	
	public static final List<String>  DEFAULT_PROTOCOLS = Collections.unmodifiableList(Arrays.asList(new String[] { "TLSv1.3", "TLSv1.2" }));
	
	private static class TrustingTrustManager implements X509TrustManager {
        private static final X509Certificate[] emptyArray = new X509Certificate[0];
        
        public void checkClientTrusted(final X509Certificate[] val, final String authType) { }
        
        public void checkServerTrusted(final X509Certificate[] val, final String authType) { }
        
        public X509Certificate[] getAcceptedIssuers() { return emptyArray; }
	}

	public static boolean isValidateCertificates() {
		String prop = System.getProperty(VALIDATE_CERTS_PROP, "true");
		return Boolean.parseBoolean(prop);
	}

	public static boolean isUseSecureTrustManager() {
		String prop = System.getProperty(USE_SECURE_TRUST_MANAGER_PROP);
		return (prop == null) ? isValidateCertificates() : Boolean.parseBoolean(prop);
	}

	public static boolean isUseSecureHostnameVerifier() {
		String prop = System.getProperty(USE_SECURE_HOSTNAME_VERIFIER_PROP);
		return (prop == null) ? isValidateCertificates() : Boolean.parseBoolean(prop);
	}
	
	public static SSLSocketFactory createSocketFactory() {
		return new SSLSocketFactory(createSSLContext(getDefaultTrustManager()), getDefaultX509HostnameVerifier());
	}

	/**
	 * @return the selective (i.e. default) trust manager - this can either be the secure 
	 * trust manager or the trusting trust manager.
	 */
	public static X509TrustManager getDefaultTrustManager() {
		
		return isUseSecureTrustManager() ? getSecureTrustManager() : getTrustingTrustManager();
	}

	/**
	 * @return a trusting trust manager. This trust manager will trust all certificates.
	 */
	public static X509TrustManager getTrustingTrustManager() {
		return trustingTM;
	}

	/**
	 * @return always null, so that an SSL context initialised with it falls back to
	 * the platform's default trust managers.
	 */
	public static X509TrustManager getSecureTrustManager() {
		return null;
	}

	public static SSLContext createSSLContext() {
		return createSSLContext(getSSLProtocols(null), null, getDefaultTrustManager());
	}
	
	public static SSLContext createSSLContext(TrustManager trustManager) {
		return createSSLContext(getSSLProtocols(null), null, trustManager);
	}
	
	/**
	 * Creates an SSLContext with the first of the given algorithms that works, and the given
	 * key managers and trust manager.
	 * @param algorithms the algorithms to try in order, or null for the defaults
	 * @param keyManagers the key managers to use, or null
	 * @param trustManager the trust manager to use
	 * @return an fully initialised SSLContext
	 * @throws RuntimeException if there is no acceptable SSL algorithm.
	 */
	public static SSLContext createSSLContext(List<String> algorithms, KeyManager[] keyManagers,
			TrustManager trustManager) {
		logDebug("SSL Algorithm Priority: " + algorithms); //$NON-NLS-1$
		
		for(String algorithm : getSSLProtocols(algorithms)) {
			SSLContext sslContext = createSSLContext(algorithm, keyManagers, trustManager);
			if(sslContext != null)
				return sslContext;
			logDebug(MessageFormat.format("Failed to create {0} context", algorithm)); //$NON-NLS-1$
		}
		
		String error = "No acceptable encryption algorithm found"; //$NON-NLS-1$
		logDebug(error);
		throw new RuntimeException(error);
	}

	public static SSLContext createSSLContext(KeyManager[] keyManagers,
			TrustManager trustManager) {
		return createSSLContext((List<String>) null, keyManagers, trustManager);
	}

	/**
	 * Try creating an SSL context with the given algorithm and check that it works.
	 * @param algorithm the algorithm to try
	 * @param keyManagers null, or initialized KeyManagers to use
	 * @param trustManager initialized TrustManager to use
	 * @return the SSLContext, or null if the algorithm doesn't work
	 */
	public static SSLContext createSSLContext(String algorithm, KeyManager[] keyManagers,
			TrustManager trustManager) {
		logDebug(MessageFormat.format("Creating {0} context", algorithm)); //$NON-NLS-1$
		try {
			SSLContext sslContext = SSLContext.getInstance(algorithm);
			sslContext.init(keyManagers, trustManager == null ? null : new TrustManager[] { trustManager }, null);

			Socket s = sslContext.getSocketFactory().createSocket();
			s.close();
			return sslContext;
		} catch (Throwable t) {
			logDebug(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Get the SSL protocols to use, in order of preference.
	 * @param algorithms set or null
	 * @return algorithms parameter, if set, otherwise the preferred client SSL protocol when it is specified, otherwise {@link #DEFAULT_PROTOCOLS}
	 */
	public static List<String> getSSLProtocols(List<String> algorithms) {
		if (algorithms == null) {
			String c = System.getProperty(CLIENT_SSL_PROTOCOL_PROPERTY);
			if (c != null) {
				return Arrays.asList(c);
			}
			return DEFAULT_PROTOCOLS;
		}
		return algorithms;
	}

	public static HostnameVerifier getDefaultX509HostnameVerifier2() {
		return isUseSecureHostnameVerifier() ? new DefaultHostnameVerifier() : new NoopHostnameVerifier();
	}
	
	public static HostnameVerifier getDefaultHostnameVerifier2() {
		return getDefaultX509HostnameVerifier2();
	}
	
	public static X509HostnameVerifier getDefaultX509HostnameVerifier() {
		
		return isUseSecureHostnameVerifier() ? getSecureX509HostNameverifier()
				: getTrustingX509HostnameVerifier();
	}
	
	public static HostnameVerifier getDefaultHostnameVerifier() {
		return getDefaultX509HostnameVerifier();
	}

	public static X509HostnameVerifier getTrustingX509HostnameVerifier() {
		return SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
	}

	public static HostnameVerifier getTrustingX509HostnameVerifier2() {
		return new NoopHostnameVerifier();
	}
	
	public static X509HostnameVerifier getSecureX509HostNameverifier() {
		return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
	}
	
	public static HostnameVerifier getSecureX509HostNameverifier2() {
		return new DefaultHostnameVerifier();
	}
	
	private static void logDebug(String message) {
		if (_log.isDebugEnabled()) {
			_log.debug(message);
		}
	}
	
	private static void logDebug(String message, Throwable t) {
		if (_log.isDebugEnabled()) {
			_log.debug(message, t);
		}
	}
}
