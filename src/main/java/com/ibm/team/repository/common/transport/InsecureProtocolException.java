package com.ibm.team.repository.common.transport;

/**
 * The server refuses a request made over an insecure protocol.
 */
public class InsecureProtocolException extends TeamServiceException {

	private static final long serialVersionUID = 1L;

	public InsecureProtocolException(String message, int statusCode) {
		super(message, statusCode);
	}
}
