package org.xmlsoap.schemas.soap.envelope;

/**
 * An exception thrown by the server, as its class name and message.
 */
public class Fault {

	private final String exceptionClass;
	private final String message;

	public Fault(String exceptionClass, String message) {
		this.exceptionClass = exceptionClass;
		this.message = message;
	}

	public String getExceptionClass() {
		return exceptionClass;
	}

	/**
	 * @return the message, or null when the exception had none
	 */
	public String getMessage() {
		return message;
	}
}
