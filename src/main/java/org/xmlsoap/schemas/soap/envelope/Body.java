package org.xmlsoap.schemas.soap.envelope;

import com.ibm.team.repository.common.transport.internal.services.Response;

/**
 * The body of a reply envelope: a response or a fault.
 */
public class Body {

	private final Response response;
	private final Fault fault;

	public Body(Response response, Fault fault) {
		this.response = response;
		this.fault = fault;
	}

	/**
	 * @return the response, or null when the body holds a fault
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * @return the fault, or null when the body holds a response
	 */
	public Fault getFault() {
		return fault;
	}
}
