/*
 * Returns ACCEPT_SESSION for any certificate and exception, ignoring both. The private constructor
 * makes the shared INSTANCE the only one.
 */
package com.ibm.team.repository.common.transport;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Accepts every certificate for the session.
 */
public final class LenientCertificateValidator implements ICertificateValidator {

	public static final LenientCertificateValidator INSTANCE = new LenientCertificateValidator();

	private LenientCertificateValidator() {
	}

	public ValidationResult validate(X509Certificate certificate, CertificateException exception) {
		return ValidationResult.ACCEPT_SESSION;
	}
}
