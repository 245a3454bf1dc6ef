package com.ibm.team.repository.common.transport;

/**
 * The server could not be reached or the connection failed.
 */
public class ConnectionException extends TeamServiceException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
