package com.ibm.team.repository.transport.auth;

/**
 * Thrown when a transport level login step (form login, identity check) fails.
 */
public class TransportAuthException extends Exception {

	private static final long serialVersionUID = -2905148316582738170L;

	public TransportAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
