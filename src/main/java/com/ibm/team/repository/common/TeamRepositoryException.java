/*
 * Root checked exception of the repository; the item-not-found and permission-denied exceptions
 * extend it, and each constructor passes its arguments to Exception.
 */
package com.ibm.team.repository.common;

/**
 * Base checked exception of the team repository.
 */
public class TeamRepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public TeamRepositoryException(String message) {
		super(message);
	}

	public TeamRepositoryException(Throwable cause) {
		super(cause);
	}

	public TeamRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
