package com.ibm.team.repository.common.transport;

/**
 * Wraps an unchecked failure raised by a service method.
 */
public class ServiceMethodInvocationError extends Error {

	private static final long serialVersionUID = 1L;

	public ServiceMethodInvocationError(Throwable cause) {
		super(cause);
	}
}
