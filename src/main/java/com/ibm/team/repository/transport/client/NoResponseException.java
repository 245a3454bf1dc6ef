package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.ConnectionException;

/**
 * Thrown when the server closed the connection without sending a response.
 */
public class NoResponseException extends ConnectionException {

	private static final long serialVersionUID = 5140281374092733268L;

	public NoResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
