package com.ibm.team.repository.common.transport.internal.services;

/**
 * The answer to a service call: the method name and the decoded return value.
 */
public class Response {

	private final String method;
	private final Object value;

	public Response(String method, Object value) {
		this.method = method;
		this.value = value;
	}

	public String getMethod() {
		return method;
	}

	public Object getValue() {
		return value;
	}
}
