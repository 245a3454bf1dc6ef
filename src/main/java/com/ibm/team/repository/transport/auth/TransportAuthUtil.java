package com.ibm.team.repository.transport.auth;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Helpers for the logins the server asks for: credentials in the client state, the servlet form
 * login (j_security_check) and the visit of the authenticated identity URL.
 */
public class TransportAuthUtil {

	/** Response header by which the server asks for (or reports the result of) a form login. */
	public static final String AUTH_REQUIRED_HEADER = "X-com-ibm-team-repository-web-auth-msg"; //$NON-NLS-1$

	private static final String AUTH_REQUIRED = "authrequired"; //$NON-NLS-1$
	private static final String AUTH_FAILED = "authfailed"; //$NON-NLS-1$
	private static final String SECURITY_CHECK = "j_security_check"; //$NON-NLS-1$
	private static final String IDENTITY_PATH = "authenticated/identity"; //$NON-NLS-1$

	private TransportAuthUtil() {
	}

	/**
	 * Stores user name and password for the scope in the client's state. A null user or password
	 * is stored as "".
	 */
	public static void setCredentials(HttpClient httpClient, AuthScope scope, String user, String password) {
		httpClient.getState().setCredentials(scope,
				new UsernamePasswordCredentials(user == null ? "" : user, password == null ? "" : password)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return true when the credentials exist and hold a non-empty user name and password
	 */
	public static boolean credDefined(UsernamePasswordCredentials c) {
		return c != null && c.getUserName() != null && c.getUserName().length() > 0
				&& c.getPassword() != null && c.getPassword().length() > 0;
	}

	/**
	 * @return true when the response carries the auth message header, whatever its value
	 */
	public static boolean hasAuthRequiredHeader(HttpMethod method) {
		return method.getResponseHeader(AUTH_REQUIRED_HEADER) != null;
	}

	/**
	 * @return true when the auth message header asks for a form login
	 */
	public static boolean formAuthRequested(HttpMethod method) {
		return hasHeaderValue(method, AUTH_REQUIRED);
	}

	private static boolean hasHeaderValue(HttpMethod method, String value) {
		Header header = method.getResponseHeader(AUTH_REQUIRED_HEADER);
		return header != null && header.getValue() != null && value.equalsIgnoreCase(header.getValue().trim());
	}

	/**
	 * Posts the servlet form login (j_username, j_password) to the j_security_check beside the
	 * path of lastURL, e.g. "/ccm/authenticated/identity" posts to
	 * "/ccm/authenticated/j_security_check". Redirects are not followed and the client does not
	 * answer challenges itself.
	 *
	 * @return the executed method; the caller reads its answer and releases its connection
	 * @throws TransportAuthException when the post fails or the server reports the login failed
	 */
	public static HttpMethod formBasedAuthenticate(String lastURL, HostConfiguration hostConfig, HttpClient client,
			UsernamePasswordCredentials creds, HttpState state) throws TransportAuthException {
		String path = lastURL == null ? "" : lastURL; //$NON-NLS-1$
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		path = path.substring(0, path.lastIndexOf('/') + 1);
		if (path.length() == 0)
			path = "/"; //$NON-NLS-1$

		PostMethod post = new PostMethod(path + SECURITY_CHECK);
		post.addParameter("j_username", creds.getUserName()); //$NON-NLS-1$
		post.addParameter("j_password", creds.getPassword()); //$NON-NLS-1$
		post.setFollowRedirects(false);
		post.setDoAuthentication(false);
		try {
			client.executeMethod(hostConfig != null ? hostConfig : client.getHostConfiguration(), post, state);
		} catch (IOException e) {
			post.releaseConnection();
			throw new TransportAuthException("The form based login to \"" + post.getPath() + "\" failed: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (hasHeaderValue(post, AUTH_FAILED)) {
			post.releaseConnection();
			throw new TransportAuthException("The form based login failed: the user name or password is not valid.", null); //$NON-NLS-1$
		}
		return post;
	}

	/**
	 * GETs repoPath + "authenticated/identity" on the client's host, without following redirects,
	 * and releases the connection.
	 *
	 * @param repoPath the path of the repository, e.g. "/ccm/"
	 * @return the status of the answer
	 * @throws TransportAuthException when the request fails
	 */
	public static int visitAuthenticatedURLWithStatus(String repoPath, HttpClient client, HttpState state)
			throws TransportAuthException {
		String path = repoPath == null ? "/" : repoPath; //$NON-NLS-1$
		if (!path.endsWith("/")) //$NON-NLS-1$
			path += "/"; //$NON-NLS-1$
		GetMethod get = new GetMethod(path + IDENTITY_PATH);
		get.setFollowRedirects(false);
		try {
			return client.executeMethod(client.getHostConfiguration(), get, state);
		} catch (IOException e) {
			throw new TransportAuthException("The authenticated identity URL \"" + get.getPath() + "\" could not be visited: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			get.releaseConnection();
		}
	}
}
