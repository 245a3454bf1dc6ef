package com.ibm.team.repository.common.internal.marshal;

/**
 * A value or document could not be marshalled or demarshalled.
 */
public class MarshallingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MarshallingException(String message) {
		super(message);
	}

	public MarshallingException(String message, Throwable cause) {
		super(message, cause);
	}
}
