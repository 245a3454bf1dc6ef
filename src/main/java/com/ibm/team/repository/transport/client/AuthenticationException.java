package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.TeamServiceException;

/**
 * Thrown when the server refuses the request for want of (valid) authentication or
 * permission.
 */
public class AuthenticationException extends TeamServiceException {

	private static final long serialVersionUID = -3467128809324658161L;

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, int statusCode) {
		super(message, statusCode);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationException(String message, Throwable cause, int statusCode) {
		super(message, cause, statusCode);
	}
}
