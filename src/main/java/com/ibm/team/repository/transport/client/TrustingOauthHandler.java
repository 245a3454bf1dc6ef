/*
 * Answers an OAuth authorization step by POSTing authorize=true to the given URL over the raw REST
 * client and turning the outcome into a status response. A 200 reply gives OK_STATUS and any other
 * status CANCEL_STATUS. If the POST throws and the connection holds a 302 response, its Location
 * header is fetched with a GET: 200 means OK, anything else or a further failure means CANCEL.
 * Other failures print the stack trace and return null.
 */
package com.ibm.team.repository.transport.client;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.apache.commons.httpclient.HttpStatus;
import org.eclipse.core.runtime.Status;

public class TrustingOauthHandler extends OAuthHandler {

	private ITeamRawRestServiceClient restClient=null;
	public TrustingOauthHandler(ITeamRawRestServiceClient restClient) {
		this.restClient=restClient;
	}
	public IOAuthHandler.IResponse authorize(String authorizeURL) {
		ITeamRawRestServiceClient.IRawRestClientConnection.Response returnResponse=null;
		ITeamRawRestServiceClient.IRawRestClientConnection connection=null;
		try {
			connection = restClient.getConnection(new URI(authorizeURL));
			connection.addRequestHeader("Accept", "text/json");
			// The form body is the fixed text "authorize=true" encoded as UTF-8, and its byte
			// count is passed as the length.
			byte[] body = String.format("authorize=%s", Boolean.TRUE.toString()).getBytes("UTF-8");
			returnResponse = connection.doPost(new ByteArrayInputStream(body), body.length,  "application/x-www-form-urlencoded");
		} catch (Exception e) {
			if (connection != null) {
				ITeamRawRestServiceClient.IRawRestClientConnection.Response response = connection.getResponse();
				// a redirect after the authorization is followed with a GET
				if (response != null && response.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
					try {
						connection = restClient.getConnection(new URI(response.getResponseHeader("Location")));
						response = connection.doGet();

						if(response.getStatusCode() == HttpStatus.SC_OK) {
							return new OAuthHandler.Response(authorizeURL, Status.OK_STATUS);
						}
						return new OAuthHandler.Response(authorizeURL, Status.CANCEL_STATUS);
					} catch (Exception ex) {
						ex.printStackTrace();
						return new OAuthHandler.Response(authorizeURL, Status.CANCEL_STATUS);
					}
				}
			}
			e.printStackTrace();
			// Returns null rather than a cancel response, so callers have to handle null.
			return null;
		}
		if (returnResponse.getStatusCode() != HttpStatus.SC_OK) {
			return new OAuthHandler.Response(authorizeURL, Status.CANCEL_STATUS);
		} else {
			return new OAuthHandler.Response(authorizeURL, Status.OK_STATUS);
		}
	}
}
