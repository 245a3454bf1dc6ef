package com.ibm.team.repository.common.transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.Header;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Failure of a call to a team service, with the HTTP status code (-1 when none), the request
 * URI and the response headers.
 */
public class TeamServiceException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	private String requestUri;

	private final List<Header> headers = new ArrayList<Header>();

	private boolean fromServer;

	public TeamServiceException(String message) {
		// super(message) leaves the cause unset, so initCause still works later
		this(message, -1);
	}

	public TeamServiceException(String message, Throwable cause) {
		this(message, cause, -1);
	}

	public TeamServiceException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public TeamServiceException(String message, Throwable cause, int statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/**
	 * @return the HTTP status code, -1 when none
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public String getRequestUri() {
		return requestUri;
	}

	/**
	 * Keeps the given response headers; null is ignored.
	 */
	public void addHeaders(Header[] newHeaders) {
		if (newHeaders != null) {
			headers.addAll(Arrays.asList(newHeaders));
		}
	}

	/**
	 * @return the headers added so far
	 */
	public List<Header> getHeaders() {
		return Collections.unmodifiableList(headers);
	}

	/**
	 * @return whether the failure was decoded from the server's answer
	 */
	public boolean isFromServer() {
		return fromServer;
	}

	public void setFromServer(boolean fromServer) {
		this.fromServer = fromServer;
	}
}
