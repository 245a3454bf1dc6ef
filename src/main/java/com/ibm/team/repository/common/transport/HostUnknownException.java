package com.ibm.team.repository.common.transport;

/**
 * The server's host name could not be resolved.
 */
public class HostUnknownException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public HostUnknownException(String message, Throwable cause) {
		super(message, cause);
	}
}
