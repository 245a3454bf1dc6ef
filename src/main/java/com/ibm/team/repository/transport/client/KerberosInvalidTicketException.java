/*
 * Reports a rejected Kerberos ticket as an authentication failure; each constructor wraps a
 * PermissionDeniedException built from the same message as the cause, optionally with a status
 * code.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.PermissionDeniedException;

public class KerberosInvalidTicketException extends AuthenticationException {

	private static final long serialVersionUID = 440901706967931044L;

	public KerberosInvalidTicketException(String message, int statusCode) {
		// The status code passes to the superclass alongside the wrapped cause.
		super(message, new PermissionDeniedException(message), statusCode);
	}

	public KerberosInvalidTicketException(String message) {
		super(message, new PermissionDeniedException(message));
	}
}
