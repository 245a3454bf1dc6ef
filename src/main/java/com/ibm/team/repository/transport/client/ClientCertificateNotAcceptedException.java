package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.PermissionDeniedException;

/**
 * This exception is thrown when the client certificate is not accepted by the
 * SSL connection.
 */
public class ClientCertificateNotAcceptedException extends AuthenticationException {

	private static final long serialVersionUID = 440901706967931044L;

	/**
	 * @param url
	 *            the service url
	 * @param statusCode
	 *            the http status code
	 */
	public ClientCertificateNotAcceptedException(String url, int statusCode) {
		// The cause is always a PermissionDeniedException built from the same url.
		super(url, new PermissionDeniedException(url), statusCode);
	}

	/**
	 * @param url
	 *            the service url
	 */
	public ClientCertificateNotAcceptedException(String url) {
		// Same cause as the two-argument constructor, without a status code.
		super(url, new PermissionDeniedException(url));
	}

}
