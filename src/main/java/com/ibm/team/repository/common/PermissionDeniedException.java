package com.ibm.team.repository.common;

/**
 * Thrown when the caller lacks the permission for an operation.
 */
public class PermissionDeniedException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}

	public PermissionDeniedException(String message, Throwable cause) {
		super(message, cause);
	}
}
