package com.ibm.team.repository.common.transport;

/**
 * The requested service is not available on the server.
 */
public class ServiceNotAvailableException extends TeamServiceException {

	private static final long serialVersionUID = 1L;

	public ServiceNotAvailableException(String message, int statusCode) {
		super(message, statusCode);
	}
}
