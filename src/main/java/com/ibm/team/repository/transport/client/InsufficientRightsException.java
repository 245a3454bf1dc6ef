package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.PermissionDeniedException;

/**
 * This exception is thrown when the http status code returned when authentication 
 * succeeds but the url is forbidden to the client.
 */
public class InsufficientRightsException extends AuthenticationException {

	private static final long serialVersionUID = 244806931534771456L;

	/**
	 * @param url
	 *            the service url
	 * @param statusCode
	 *            the http status code
	 */
	public InsufficientRightsException(String url, int statusCode) {
		// The cause is always a PermissionDeniedException built from the same url.
		super(url, new PermissionDeniedException(url), statusCode);
	}

	/**
	 * @param url
	 *            the service url
	 */
	public InsufficientRightsException(String url) {
		// Same cause as the two-argument constructor, without a status code.
		super(url, new PermissionDeniedException(url));
	}

}
