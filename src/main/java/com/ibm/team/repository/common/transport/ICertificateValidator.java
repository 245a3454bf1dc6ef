package com.ibm.team.repository.common.transport;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Decides what to do with a server certificate that failed the standard checks.
 */
public interface ICertificateValidator {

	/**
	 * The answer of a validator.
	 */
	enum ValidationResult {
		/** Refuse the certificate. */
		REJECT,
		/** Accept the certificate for this session. */
		ACCEPT_SESSION,
		/** Accept the certificate and remember it. */
		ACCEPT_PERMANENT
	}

	/**
	 * @param certificate
	 *            the server's certificate
	 * @param exception
	 *            why the standard checks failed
	 * @return whether and how long to accept the certificate
	 */
	ValidationResult validate(X509Certificate certificate, CertificateException exception);
}
