/*
 * Declares one hook that sends a single HTTP request to a given target host within a context and
 * returns a closeable response.
 */
package com.ibm.team.repository.transport.client;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.protocol.HttpContext;

public interface IRemoteTeamServerPrimitiveCallHandler {
	/**
	 * Any I/O failure during the exchange propagates to the caller as an IOException.
	 */
	public CloseableHttpResponse execute(HttpHost targetHost, HttpRequest request, HttpContext context) throws IOException;
}
