package com.ibm.team.repository.common;

/**
 * Thrown when a requested item does not exist.
 */
public class ItemNotFoundException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException(String message) {
		super(message);
	}

	public ItemNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
