package com.ibm.team.repository.common.serialize;

/**
 * A serialized form could not be read.
 */
public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
