/*
 * Builds and runs one HTTP request against a repository server with commons-httpclient, and sends
 * any URI outside the repository through the repository's proxy endpoint. A caller creates the
 * connection, may add headers with addRequestHeader, and then runs it once through a do* method.
 * Each do* method passes its HttpMethod to doMethod. doMethod calls prepareMethod to set the path,
 * proxy binding and headers, then executeMethod to send the request and answer OAuth challenges.
 * It then stores the status, headers and body stream in a Response that getResponse returns. A
 * non-null _httpMethod marks the connection as already run.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;
import com.ibm.team.repository.common.transport.TeamServiceException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RestClientConnectionBase {
	protected final RemoteTeamServer _remoteTeamServer;
	protected final String _repoUri;
	protected final URI _requestUri;
	protected final IOAuthHandler _oauthHandler;
	protected final String _proxyUriRoot;
	/**
	 * Caller headers, applied last in prepareMethod with setRequestHeader, so they replace any
	 * same-named defaults set there, such as User-Agent or Accept.
	 */
	protected final HashMap<String, String> _headers = new HashMap<String, String>();
	/**
	 * Stays null until a do* method runs; addRequestHeader and doMethod both check it so a
	 * connection is only configured before, and run at most once.
	 */
	protected HttpMethod _httpMethod = null;
	private ITeamRawRestServiceClient.IRawRestClientConnection.Response _response = null;
	
	/**
	 * The fully qualified class name, sent as both User-Agent and X-Requested-With.
	 */
	private static final String UserAgent = RestClientConnectionBase.class.getName();
	
	private static final String REQUESTED_WITH_HEADER = "X-Requested-With";
	private static final String PROXY_CONTEXT_SEGMENT = "proxy";
	private static final String SLASH = "/";
	
	
	protected RestClientConnectionBase(final RemoteTeamServer server, final URI uri, IOAuthHandler handler) throws URISyntaxException{
		if(server == null)
			throw new IllegalArgumentException("server must not be null");
		
		if (uri == null)
			throw new IllegalArgumentException("relUri must not be null");
		
		_repoUri = getRepoUri(server);
		if(uri.isAbsolute())
			_requestUri = uri;
		else
		{
			_requestUri = new URI(getRepoUri(server) + trimLeadingSlash(uri.toString()));
		}
		
		this._remoteTeamServer = server;
		this._oauthHandler = handler;
		_proxyUriRoot = buildProxyUri(server);
	}
	
	public void addRequestHeader(String name, String value) {
		if (_httpMethod != null)
			throw new IllegalStateException("Cannot add request headers to a connection has been previously run");
		
		// A null or empty name is ignored and a null value becomes ""; a repeated name keeps only
		// the last value.
		if (name == null || name.length() == 0) {
			return;
		}
		
		if (value == null) {
			value = "";
		}
		
		_headers.put(name, value);
	}
	
	public ITeamRawRestServiceClient.IRawRestClientConnection.Response doGet() throws TeamServiceException, TeamRepositoryException
	{
		return doMethod(new GetMethod());		
	}
	
	public ITeamRawRestServiceClient.IRawRestClientConnection.Response doHead() throws TeamServiceException, TeamRepositoryException
	{
		return doMethod(new HeadMethod());		
	}
	
	public ITeamRawRestServiceClient.IRawRestClientConnection.Response doPost(InputStream content, long contentLength, String contentType) throws TeamServiceException, TeamRepositoryException 
	{
		PostMethod postMethod = new PostMethod();
		// The body is streamed through a 16 KB buffer with the given content type.
		RequestEntity requestEntity = new InputStreamRequestEntity(new BufferedInputStream(content, 16384), contentType);
		postMethod.setRequestEntity(requestEntity);
		return doMethod(postMethod);
	}
	
	public ITeamRawRestServiceClient.IRawRestClientConnection.Response doPut(InputStream content, long contentLength, String contentType) throws TeamServiceException, TeamRepositoryException
	{
		PutMethod putMethod = new PutMethod();
		RequestEntity requestEntity = new InputStreamRequestEntity(new BufferedInputStream(content, 16384), contentType);
		putMethod.setRequestEntity(requestEntity);
		return doMethod(putMethod);
	}
	
	public ITeamRawRestServiceClient.IRawRestClientConnection.Response doDelete() throws TeamServiceException, TeamRepositoryException {
		return doMethod(new DeleteMethod());
	}
	
	protected ITeamRawRestServiceClient.IRawRestClientConnection.Response doMethod(HttpMethod method) throws TeamServiceException,
		TeamRepositoryException {
		if (_httpMethod != null) 
			throw new IllegalStateException("do* called multiple times on the same connection");
		
		// Assigned before prepareMethod, which works on this field; the connection counts as used
		// even if preparation throws.
		_httpMethod = method;
		prepareMethod();
		
		int status = -1;
		TeamRepositoryException caughtException = null;
		
		try
		{
			// A TeamRepositoryException is held back and rethrown only after the Response is
			// built, so getResponse still exposes the headers, status and body of a failed call;
			// status stays -1 if the request was never sent.
			status = executeMethod();
		} 
		catch (TeamRepositoryException e)
		{
			caughtException = e;
			if (_httpMethod.hasBeenUsed())
				status = _httpMethod.getStatusCode();
		}
		
		// Load the header map before the response stream is consumed
		Header[] headers = _httpMethod.getResponseHeaders();
		Map<String, String> headersMap = new HashMap<String, String>(headers.length);
		for (Header header : headers)
		{
			headersMap.put(header.getName(), header.getValue());
		}
		
		// Stream that releases the connection when closed
		InputStream responseStream = null;
		
		try
		{
			// With no body the response stream stays null.
			if (_httpMethod.getResponseBodyAsStream() != null)
				responseStream = new ReleasingAndAbortingInputStream(_httpMethod);
		}
		catch (IOException e)
		{
			// No stream will be handed out to release the connection, so it is released here
			// before the IOException is wrapped.
			_httpMethod.releaseConnection();
			throw new TeamServiceException(e.getMessage(), e);
		}
		
		String statusText = null;
		
		if (_httpMethod.hasBeenUsed())
			statusText = _httpMethod.getStatusText();
		
		_response = new ITeamRawRestServiceClient.IRawRestClientConnection.Response(responseStream, headersMap, status, statusText);
		
		if (caughtException != null)
			throw caughtException;
		

		return _response;
	}

	/**
	 * Sets the method path, then standard headers, then the user id header, then caller headers,
	 * in that order, so later steps can overwrite earlier ones.
	 */
	protected void prepareMethod() throws TeamServiceException {
		
		_httpMethod.setDoAuthentication(true);
		
		try
		{
			URI uri = bindProxyUri();

			String formatString = "%s";
			if(uri.getQuery() != null)
				formatString += "?%2$s";
			if(uri.getFragment() != null)
				formatString += "#%3$s";

			try
			{
				uri = new URI(String.format(formatString, uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment()));
			}
			catch(URISyntaxException e)
			{
				logger.warn(String
						.format("URISyntaxException parsing URI: %s",
								e.getMessage()));
				
			}

			_httpMethod.setPath(uri.toASCIIString());
			// Requests whose path lies under the proxy root's path get the downstream-auth header
			// with a null value; only paths are compared here.
			if(startsWithPath(uri, URI.create(_proxyUriRoot)))
				_httpMethod
					.addRequestHeader(new Header("X-jazz-downstream-auth-client-level", null));
		}
		catch (IllegalStateException e)
		{
			// Both failures from proxy binding surface to callers as TeamServiceException.
			throw new TeamServiceException(e.getMessage(), e);
		}
		catch (TeamRepositoryException e)
		{
			throw new TeamServiceException(e.getMessage(), e);
		}
		
        _httpMethod.setRequestHeader("User-Agent", UserAgent);
        _httpMethod.setRequestHeader(REQUESTED_WITH_HEADER, UserAgent);
        // Accept, Accept-Charset and Accept-Language are set only when not already present on the
        // method.
        if (_httpMethod.getRequestHeader("Accept") == null) {
			_httpMethod.setRequestHeader("Accept",
					HttpUtil.MediaType.XML.toString());
		}
		if (_httpMethod.getRequestHeader("Accept-Charset") == null) {
			_httpMethod.setRequestHeader("Accept-Charset",
					HttpUtil.CharsetEncoding.UTF8.toString());
		}
		if (_httpMethod.getRequestHeader("Accept-Language") == null) {
			ClientHttpUtil.setAcceptLanguageHeader(_httpMethod);
		}
		
        String userid = this._remoteTeamServer.getUserid();
		ClientHttpUtil.addUseridHeader(userid, _httpMethod);
		
		Iterator<String> iter = this._headers.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = this._headers.get(key);
			_httpMethod.setRequestHeader(key, value);
		}
	}
	
	public ITeamRawRestServiceClient.IRawRestClientConnection.Response getResponse() {
		return this._response;
	}
	
	protected int executeMethod() throws TeamServiceException, TeamRepositoryException {
		
		// Stays 500 only if execution neither returns a status nor throws.
		int status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		AuthenticationException authEx = null;
		// The call context is set up before execution and torn down in the finally block, whatever
		// the outcome.
		TeamServiceCallContextImpl.setUpCall(_httpMethod);
		try {
			status = ClientHttpUtil.executeHttpMethod(this._remoteTeamServer, null,
					this._httpMethod, false, true);
		} catch (AuthenticationException e) {
			// An authentication failure is treated as 401 and handed to the OAuth handler; if the
			// handler still reports 401, the original exception is kept and rethrown after
			// teardown.
			status = HttpStatus.SC_UNAUTHORIZED;
            // try to answer the challenge through OAuth
			try {
				status = OAuthUtil
						.handleOAuthChallenge(status, this._remoteTeamServer,
								this._httpMethod, _oauthHandler);
				if (status == HttpStatus.SC_UNAUTHORIZED) {
					authEx = e;
				}
			} catch (Exception ex) {
				// The wrapped exception carries -1 unless the cause is a TeamServiceException with
				// its own status code.
				int statusCode = -1;

				if (ex instanceof TeamServiceException) {
					statusCode = ((TeamServiceException) ex).getStatusCode();
				}

				throw new TeamServiceException(ex.getMessage(), ex, statusCode);
			}
		} catch (TeamServiceException exp) {
			throw exp;
		} catch (Exception ex) {
			throw new TeamServiceException(ex.getMessage(), ex);
		} finally {
			TeamServiceCallContextImpl.tearDownCall();
		}

        if(status == HttpStatus.SC_UNAUTHORIZED && authEx != null)
        {
			throw authEx;
		}
		
        return status;
	}
	
	/**
	 * Routes the request URI through the repository proxy when it does not belong to
	 * the repository itself.
	 * 
	 * Some scenarios:
	 *  _requestUri [T] : http://host-a.example:9443/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/1 
	 *  _repoUri [R] :    http://host-b.example:9444/ccm/
	 *  OUTPUT: http://host-b.example:9444/ccm/proxy?uri=http%3A%2F%2Fhost-a.example%3A9443%2Fccm%2Fresource%2FitemName%2Fcom.ibm.team.workitem.WorkItem%2F1
	 *  REASON:	T does not start with R, so it refers to an external resource and must be proxied
	 *  
	 *  _requestUri [T] : http://host-a.example:9444/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/1 
	 *  _repoUri [R] :    http://host-a.example:9444/ccm/
	 *  OUTPUT: http://host-a.example:9444/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/1
	 *  REASON: T pieces all match R, so the request goes directly to the repository
	 *  
	 *  
	 * @return the request URI, or the proxy URI wrapping it
	 * @throws TeamRepositoryException 
	 */
	protected URI bindProxyUri() throws TeamRepositoryException {
		
		try
		{
			
			String uri = _requestUri.toString();
			URI repoUri = new URI(_repoUri);

			// The request goes direct only when the authority matches per HostUtil and its path
			// lies under the repository path; otherwise it is proxied.
			boolean equivalentApps = HostUtil.authorityEquivalent(repoUri, _requestUri) && startsWithPath(_requestUri, repoUri);
			if(!equivalentApps) 
			{
				uri = String.format("%s?uri=%s", _proxyUriRoot, LocationUtil.encode(uri));// The target is passed to the proxy as a query parameter
				return new URI(uri);
			}
			else
				return _requestUri;
		} 
		catch (URISyntaxException e)
		{
			throw new TeamRepositoryException(e);
		} 
		catch (UnsupportedEncodingException e)
		{
			throw new TeamRepositoryException(e);
		}
        
    }
	
	/**
	 * returns true if the path of baseUri starts with the path of compareUri, based on
	 * URI path segments in both
	 * 
	 * @param baseUri
	 * @param compareUri
	 * @return true if the path of baseUri starts with the path of compareUri, false otherwise
	 */
	private static boolean startsWithPath(URI baseUri, URI compareUri)
	{
		// Both paths get a trailing slash so that only whole segments match: "/ccm/" is a prefix
		// of "/ccm/resource/", but not of "/ccmx/". A null path counts as "/".
		String comparePath = compareUri.getPath();
		if(comparePath == null)
			comparePath = "";
		if(!comparePath.endsWith(SLASH))
			comparePath += SLASH;

		String basePath = baseUri.getPath();
		
		if(basePath == null)
			basePath = "";
		if(!basePath.endsWith(SLASH))
			basePath += SLASH;
		
		// compare whole decoded segments so urls with similar
		// sub-paths do not cause false positives
		if(basePath.startsWith(comparePath))
			return true;
		else
			return false;
	}
	
	/**
	 * Concatenates with no separator, so the result is ".../ccm/proxy" only when the repository
	 * URL ends in a slash.
	 */
	private static String buildProxyUri(RemoteTeamServer server) {
		
		String repoUri = server.getRepositoryURL();
		return repoUri + PROXY_CONTEXT_SEGMENT;
	}
	
	private static String getRepoUri(RemoteTeamServer server) {
		return server.getRepositoryURL();
	}
	
	/**
	 * Removes one leading slash: "/a/b" gives "a/b", "/" gives "", and null is returned as null.
	 */
	private static String trimLeadingSlash(String uri) {
		if (uri == null) { return uri; }
		if (uri.startsWith(SLASH)) {
			if (uri.length() > 1) {
				return uri.substring(1);
			} else {
				uri = "";
			}
		}

		return uri;
	}

	/**
	 * Used only for the URI re-parse warning in prepareMethod.
	 */
	private final static Log logger = LogFactory
			.getLog(RestClientConnectionBase.class);
}
