package com.ibm.team.repository.transport.client;

import java.security.cert.CertificateException;

/**
 * The reason handed to a certificate validator when the server certificate does not name the
 * host that was connected to.
 */
public class CertificateHostnameMismatchException extends CertificateException {

	private static final long serialVersionUID = 1816493532016587120L;

	public CertificateHostnameMismatchException(String message) {
		super(message);
	}
}
