package com.ibm.team.repository.transport.client;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Raw REST client of a remote team server: its connections send plain HTTP requests (a relative
 * URI is resolved against the repository URL) and answer OAuth challenges through the given
 * handler.
 */
public class TeamRawRestServiceClient implements ITeamRawRestServiceClient {

	private final RemoteTeamServer _remoteTeamServer;
	private final IOAuthHandler _oauthHandler;

	/**
	 * @param server the server whose connections are used; must not be null
	 * @param oauthHandler the handler of OAuth challenges; may be null
	 */
	public TeamRawRestServiceClient(RemoteTeamServer server, IOAuthHandler oauthHandler) {
		if (server == null)
			throw new IllegalArgumentException("server must not be null"); //$NON-NLS-1$
		_remoteTeamServer = server;
		_oauthHandler = oauthHandler;
	}

	public IRawRestClientConnection getConnection(URI url) throws URISyntaxException {
		return new RawRestClientConnection(_remoteTeamServer, url, _oauthHandler);
	}

	/**
	 * A connection that runs one request.
	 */
	public static class RawRestClientConnection extends RestClientConnectionBase implements IRawRestClientConnection {

		public RawRestClientConnection(RemoteTeamServer server, URI uri, IOAuthHandler handler) throws URISyntaxException {
			super(server, uri, handler);
		}

		public void release() {
			if (_httpMethod != null)
				_httpMethod.releaseConnection();
		}

		public String getServiceUri() {
			return _requestUri.toString();
		}
	}
}
