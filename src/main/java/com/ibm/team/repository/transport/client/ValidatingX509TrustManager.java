package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.ICertificateValidator.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trusts what the platform's default trust manager trusts. A server certificate it rejects is
 * still trusted when it was accepted earlier in this process, or permanently (a file under
 * ~/.jazzcerts named by the SHA-1 of the certificate and holding its DER encoding); otherwise the
 * validator decides. A null validator rejects.
 */
public class ValidatingX509TrustManager implements X509TrustManager {

	private static final Log LOG = LogFactory.getLog(ValidatingX509TrustManager.class);

	/** Certificates accepted for the session, shared by all trust managers of the process. */
	private static final Set<X509Certificate> sessionAccepted = ConcurrentHashMap.newKeySet();

	private final ICertificateValidator validator;
	private final X509TrustManager defaultTrustManager;

	public ValidatingX509TrustManager(ICertificateValidator validator) {
		this.validator = validator;
		this.defaultTrustManager = getDefaultTrustManager();
	}

	private static X509TrustManager getDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("The default trust manager could not be created", e); //$NON-NLS-1$
		}
		throw new IllegalStateException("The platform has no default X509 trust manager"); //$NON-NLS-1$
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			X509Certificate certificate = chain[0];
			if (sessionAccepted.contains(certificate))
				return;
			if (isPermanentlyAccepted(certificate)) {
				sessionAccepted.add(certificate);
				return;
			}
			if (validator == null)
				throw e;
			ValidationResult result = validator.validate(certificate, e);
			if (result == ValidationResult.ACCEPT_PERMANENT) {
				// Written to disk only; the next check reads it back and keeps it for the session.
				storePermanentlyAccepted(certificate);
			} else if (result == ValidationResult.ACCEPT_SESSION) {
				sessionAccepted.add(certificate);
			} else {
				throw e;
			}
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	private static File getCertificateFile(X509Certificate certificate) throws CertificateException {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()); //$NON-NLS-1$
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		StringBuilder name = new StringBuilder();
		for (byte b : digest)
			name.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
		return new File(System.getProperty("user.home") + "/.jazzcerts/" + name); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A file that cannot be read counts as not accepted.
	 */
	private static boolean isPermanentlyAccepted(X509Certificate certificate) throws CertificateException {
		File file = getCertificateFile(certificate);
		if (!file.isFile())
			return false;
		try {
			return Arrays.equals(Files.readAllBytes(file.toPath()), certificate.getEncoded());
		} catch (IOException e) {
			LOG.warn("The certificate in file \"" + file.getAbsolutePath() + "\" could not be read.", e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/**
	 * When the file cannot be written, only the current check passes.
	 */
	private static void storePermanentlyAccepted(X509Certificate certificate) throws CertificateException {
		File file = getCertificateFile(certificate);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			LOG.warn("The directory \"" + dir.getAbsolutePath() + "\" could not be created."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			Files.write(file.toPath(), certificate.getEncoded());
		} catch (IOException e) {
			LOG.warn("A certificate could not be saved to file \"" + file.getAbsolutePath() + "\".", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
