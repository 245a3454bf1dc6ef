package com.ibm.team.repository.common.transport;

/**
 * Client and server versions are not compatible.
 */
public class VersionMismatchException extends TeamServiceException {

	private static final long serialVersionUID = 1L;

	public VersionMismatchException(String message, Throwable cause, int statusCode) {
		super(message, cause, statusCode);
	}
}
