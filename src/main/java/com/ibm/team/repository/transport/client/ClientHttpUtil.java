/*
 * Sends HTTP requests to a repository server through one shared commons-httpclient HttpClient, and
 * turns auth challenges, error statuses and transport failures into the repository's exception
 * types. Each public static executeHttpMethod call builds a short-lived instance. Its private
 * executeHttpMethod copies cookies and credentials into a temporary HttpState, may add a jauth
 * Authorization header, and sends the method. It then asks detectAuthenticationChallenge, which
 * follows 302s through followRedirects, to pick a jauth, basic or form handler, and re-sends after
 * a handled challenge. Cookies from the temporary state go back to the client state before the
 * status is mapped to a return value or an exception. The serverHandlesJAuth field is shared by
 * these steps and is cleared when the server answers a jauth attempt with another scheme or the
 * token request ends in a plain ServiceNotAvailableException.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.serialize.IDeserializer2;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.HostUnknownException;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.InsecureProtocolException;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.transport.VersionMismatchException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.auth.Tracer;
import com.ibm.team.repository.transport.auth.TransportAuthException;
import com.ibm.team.repository.transport.auth.TransportAuthUtil;
import com.ibm.team.repository.transport.internal.client.MethodProvider;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.AuthState;
import org.apache.commons.httpclient.cookie.CookieSpecBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmlsoap.schemas.soap.envelope.Body;
import org.xmlsoap.schemas.soap.envelope.Envelope;
import org.xmlsoap.schemas.soap.envelope.Fault;

/**
 * Instances hold per-call options and the shared client. The method provider, tracer and logger
 * are static, so they are shared by all instances and threads.
 */
public class ClientHttpUtil extends HttpUtil {

	/*
	 * NLS KEYS
	 *
	 * Format args of the HttpError keys: {0} == exception message, {1} == full URI
	 */

	private static final String NLS_HTTP_ERROR =
			"ClientHttpUtil.HttpError";

	private static final String NLS_HTTP_ERROR_AUTHENTICATION =
			"ClientHttpUtil.HttpError.Authentication";

	private static final String NLS_HTTP_ERROR_SERVICE =
			"ClientHttpUtil.HttpError.Service";

	private static final String NLS_HTTP_ERROR_TIMEOUT =
			"ClientHttpUtil.HttpError.Timeout";

	private static final String NLS_HTTP_ERROR_NO_RESPONSE =
			"ClientHttpUtil.HttpError.NoResponse";

	private static final String NLS_HTTP_ERROR_SOCKET =
			"ClientHttpUtil.HttpError.Socket";

	private static final String NLS_HTTP_ERROR_INVALID =
			"ClientHttpUtil.HttpError.Invalid";

	private static final String NLS_HTTP_ERROR_UNKNOWN_HOST =
			"ClientHttpUtil.HttpError.UnknownHost";

	/**
	 * throwEmptyCredsException picks one of these three missing-credential keys, depending on
	 * whether the user name, the password or both are empty.
	 */
	private static final String NLS_MISSING_PASSWORD =
			"ClientHttpUtil.MissingPassword";

	private static final String NLS_MISSING_USERNAME =
			"ClientHttpUtil.MissingUsername";

	private static final String NLS_MISSING_USERNAME_PASSWORD =
			"ClientHttpUtil.MissingUsernamePassword";

	private static final String NLS_GENERAL_ERROR =
			"ClientHttpUtil.GeneralError";

	private static final String NLS_GENERAL_ERROR_UNKNOWN_SERVICE =
			"ClientHttpUtil.GeneralErrorUnknownService";

	private static final String NLS_UNAVAILABLE_ERROR =
			"ClientHttpUtil.UnavailableError";

	private static final String NLS_NOT_IMPLEMENTED_ERROR =
			"ClientHttpUtil.NotImplementedError";

	private static final String NLS_FORBIDDEN_ERROR =
			"ClientHttpUtil.ForbiddenError";

	private static final String NLS_UNAUTHORIZED_ERROR =
			"ClientHttpUtil.UnauthorizedError";

	private static final String NLS_UNEXPECTED_AUTH_ERROR =
			"ClientHttpUtil.UnexpectedAuthError";

	/**
	 * Put in front of the host name to form the domain of the user_token cookie. extractJAuthToken
	 * and storeJAuthToken build the same prefixed domain, so a stored token is found again by the
	 * lookup.
	 */
	private static final String JAUTH_TOKEN_DOMAIN_COOKIE =
			"8bd8c910-6d91-11df-be2b-0800200c9a66";

	/**
	 * Path suffix of the token-issuing URL. isIssueTokenURL tests for it, and followRedirects
	 * returns a redirect to such a URL without following it.
	 */
	private static final String ISSUE_TOKEN_URI = "jauth-issue-token";
	/**
	 * Path suffix of the identity URL. A 302 to it during basic auth triggers a visit, and
	 * followRedirects stops at the next 302 after one hop to it unless form auth is requested.
	 */
	private static final String AUTHENTICATED_IDENTITY_URI = "/authenticated/identity";

	/**
	 * Test switch. The three properties below, and the expiration added to the token URI, are read
	 * only while this system property parses as true.
	 */
	private static final String PROP_SYSTEM_TEST = "com.ibm.team.repository.transport.client.ClientHttpUtil.test";
	/**
	 * Integer appended as an expiration query parameter to the jauth token URI. -1, the default,
	 * adds nothing.
	 */
	private static final String PROP_TEST_TOKEN_EXPIRATION = PROP_SYSTEM_TEST + ".tokenExpiration";
	/**
	 * Seconds to sleep before a re-send that follows a handled jauth challenge. The property is
	 * cleared after one use.
	 */
	private static final String PROP_TEST_EXECUTE_WAIT_TIME = PROP_SYSTEM_TEST + ".authorizedRequestWait";
	/**
	 * In test mode, any value other than "true" turns off the single retry after a failed jauth
	 * authentication.
	 */
	private static final String PROP_TEST_ALLOW_JAUTH_FAILURE_RETRIES = PROP_SYSTEM_TEST + ".jauthFailureRetries";

	/**
	 * Response header that, when its value parses as true, makes executeHttpMethod return the raw
	 * status without mapping it to an exception.
	 */
	private static final String VIA_PROXY_HEADER = "X-Via-Jazz-Proxy";
	/**
	 * On a 401 for a proxy URI, getAppropriateRequestURL reports the proxied target only when this
	 * response header is present.
	 */
	private static final String FROM_WEBUI_PROXY_HEADER = "X-net-jazz-ajax-proxy";

	private final RemoteTeamServer server;
	private final RemoteTeamService service;
	/**
	 * When false, a final 404 is returned to the caller as a status code instead of being thrown.
	 */
	private final boolean handle404;
	/**
	 * Applies only to IOExceptions that executePrimitiveRequest does not map to a more specific
	 * type. True wraps them in TeamServiceException, false rethrows them unchanged.
	 */
	private final boolean wrapIOException;
	/**
	 * When true, throwHttpClientError tries to read the server's exception from the response body
	 * and attach it as the cause.
	 */
	private final boolean decodeExceptions;
	/**
	 * Taken from the server at construction. Its params (socket timeout, preemptive auth,
	 * credential charset) are set per request and some of these settings stay on the client
	 * afterwards.
	 */
	private final HttpClient httpClient;

	/**
	 * Matches a header value whose scheme is jauth in any letter case followed by whitespace, for
	 * example "JAuth token_uri=...". A bare "jauth" with nothing after it does not match.
	 */
	private static Pattern JAUTH_PATTERN = Pattern.compile("^[Jj][Aa][Uu][Tt][Hh]\\s+.*");
	/**
	 * Same test for the Basic scheme, for example 'Basic realm="jazz"'. It is used on
	 * WWW-Authenticate values.
	 */
	private static Pattern BASIC_PATTERN = Pattern.compile("^[Bb][Aa][Ss][Ii][Cc]\\s+.*");

	// Query parameter holding the target URI of a proxied request
	public static final String PROXY_URI_PARM = "uri";
	public static final String PROXY_CONTEXT_SEGMENT = "proxy";


	private static Tracer _tracer = new Tracer(ClientHttpUtil.class);

	/**
	 * Static, so setMethodProvider affects every instance. While it is null, token requests are
	 * plain PostMethod objects.
	 */
	private static MethodProvider methodProvider = null;

	/**
	 * Starts true for each instance. detectAuthenticationChallenge and JAuthChallengeHandler may
	 * clear it, and later sends from the same instance read it, including the one retry.
	 */
	private boolean serverHandlesJAuth;

	/**
	 * Delegates to the full constructor.
	 */
	ClientHttpUtil(RemoteTeamServer server, RemoteTeamService service, boolean handle404, boolean wrapIOException, boolean decodeExceptions) {
		this(server, service, handle404, wrapIOException, true, decodeExceptions);
	}

	/**
	 * Rejects a null server. The HttpClient is fetched from the server once, so every send by this
	 * instance uses that client's params and default state.
	 */
	ClientHttpUtil(RemoteTeamServer server, RemoteTeamService service, boolean handle404, boolean wrapIOException, boolean serverHandlesJAuth, boolean decodeExceptions) {
		if (server == null)
			throw new IllegalArgumentException("server must not be null");
		this.server = server;
		this.service = service;
		this.handle404 = handle404;
		this.wrapIOException = wrapIOException;
		this.decodeExceptions = decodeExceptions;
		this.httpClient = server.getHttpClient();
		this.serverHandlesJAuth = true; // will be true until proven otherwise
	}

	/**
	 * Execute the given HTTP method using the given server context, handling
	 * any authentication challenge received from the server.
	 *
	 * @param server a server context to execute the method against.
	 *            Must not be null
	 * @param service a service to HTTP execute on. May be null.
	 * @param method a method to HTTP execute. Must not be null
	 * @param handle404 boolean indicating whether a 404 [NOT_FOUND] response
	 *            should be thrown as an exception (true) or returned as is
	 * @param wrapIOException boolean indicating whether an IOException thrown
	 *            during method execution should be wrapped in a
	 *            TeamServiceException and re-thrown (true) or if it should be
	 *            thrown as is.
	 * @param decodeExceptions if true, attempt to decode the repository
	 *            exception receieved from the server (if any)
	 * @return the HTTP status code from the request
	 * @throws IOException
	 * @throws TeamServiceException
	 * @throws IllegalArgumentException if method or server is null
	 */
	public static int executeHttpMethod(RemoteTeamServer server, RemoteTeamService service, HttpMethod method, boolean handle404, boolean wrapIOException, boolean decodeExceptions) throws IOException, TeamServiceException {
		// Checked here because the constructor checks only server.
		if (method == null)
			throw new IllegalArgumentException("method must not be null");
		_tracer.enter("executeHttpMethod(server, service, method, handle404, wrapIOException, decodeExceptions)");
		try {
			// A new instance per call means serverHandlesJAuth starts true again, so a fallback
			// learned in one call is not remembered in the next.
			ClientHttpUtil clientUtil = new ClientHttpUtil(server, service, handle404, wrapIOException, decodeExceptions);
			// retry true allows one extra attempt after a failed jauth authentication.
			return clientUtil.executeHttpMethod(method, true);
		} finally {
			_tracer.leave("executeHttpMethod(server, service, method, handle404, wrapIOException, decodeExceptions)");
		}
	}

	/**
	 * Execute the given HTTP method using the given server context, handling
	 * any authentication challenge received from the server. Repository
	 * exceptions received from the server are decoded.
	 *
	 * @param server a server context to execute the method against.
	 *            Must not be null
	 * @param service a service to HTTP execute on. May be null.
	 * @param method a method to HTTP execute. Must not be null
	 * @param handle404 boolean indicating whether a 404 [NOT_FOUND] response
	 *            should be thrown as an exception (true) or returned as is
	 * @param wrapIOException boolean indicating whether an IOException thrown
	 *            during method execution should be wrapped in a
	 *            TeamServiceException and re-thrown (true) or if it should be
	 *            thrown as is.
	 * @return the HTTP status code from the request
	 * @throws IOException
	 * @throws TeamServiceException
	 * @throws IllegalArgumentException if method or server is null
	 */
	public static int executeHttpMethod(RemoteTeamServer server, RemoteTeamService service, HttpMethod method, boolean handle404, boolean wrapIOException) throws IOException, TeamServiceException {
		// Equivalent to the six-argument form with decodeExceptions true.
		return executeHttpMethod(server, service, method, handle404, wrapIOException, true);
	}

	/**
	 * Returns the value of the first cookie named user_token that CookieSpecBase matches against
	 * the prefixed host, the port, the path and the protocol's secure flag, or null if none
	 * matches.
	 */
	private static String extractJAuthToken(HostConfiguration hostConfig, String path,
			HttpState state) {
		_tracer.enter("extractJAuthToken");
		try {
			Cookie[] cookies = state.getCookies();
			CookieSpecBase spec = new CookieSpecBase();
			boolean isSecure = hostConfig.getProtocol().isSecure();
			String cookieHost = JAUTH_TOKEN_DOMAIN_COOKIE + hostConfig.getHost();
			int port = hostConfig.getPort();
			for (Cookie c : cookies) {
				if (spec.match(cookieHost, port, path, isSecure, c)) {
					if (c.getName().equals("user_token")) {
						String val = c.getValue();
						_tracer.debug("Found JAuthToken cookie");
						return val;
					}
				}
			}
			_tracer.trace("extractJAuthToken - no cookie found");
			return null;
		} finally {
			_tracer.leave("extractJAuthToken");
		}
	}

	/**
	 * Adds a non-secure user_token cookie under the prefixed domain and the given path.
	 * JAuthChallengeHandler passes -1 for maxAge, which gives a cookie without an expiry date.
	 */
	private void storeJAuthToken(HostConfiguration hostConfig, String path, HttpState state, String tokenValue, int maxAge) {
		_tracer.enter("storeJAuthToken");
		try {
			if (hostConfig == null) {
				_tracer.debug("Request HostConfiguration not available - using httpClient HostConfiguration");
				hostConfig = httpClient.getHostConfiguration();
			}
			String cookieHost = JAUTH_TOKEN_DOMAIN_COOKIE + hostConfig.getHost();
			Cookie cookie = new Cookie(cookieHost,
									   "user_token",
									   tokenValue,
									   path,
									   maxAge,
									   false);
			_tracer.debug("Adding JAuthToken cookie to HttpState");
			state.addCookie(cookie);
		} finally {
			_tracer.leave("storeJAuthToken");
		}
	}

	/**
	 * Sends "jauth user_token=<token>" as the only Authorization header. The token is the stored
	 * cookie value for the method's path, or a newly generated UUID when none is stored. Turning
	 * off doAuthentication stops HttpClient from answering challenges itself, since this class
	 * handles them.
	 */
	private void addJAuthAuthorizationHeader(HttpRequest request) {
		_tracer.enter("addJAuthAuthorizationHeader");
		try {
			HostConfiguration hostConfig = request.hostConfig;
			if (hostConfig == null) {
				_tracer.debug("Request HostConfiguration not available - using httpClient HostConfiguration");
				hostConfig = httpClient.getHostConfiguration();
			}
			String token = extractJAuthToken(hostConfig, request.method.getPath(), request.state);
			if (token == null) {
				// No stored token: send a generated one
				token = UUID.generate().getUuidValue();
				_tracer.debug("No stored JAuth token value - using auto-generated token \"%s\"", token);
			}
			// Removing first keeps a single Authorization header when this runs again before a
			// re-send.
			request.method.removeRequestHeader("Authorization");
			request.method.addRequestHeader("Authorization", String.format("jauth user_token=%s",token));
			request.method.setDoAuthentication(false);
		} finally {
			_tracer.leave("addJAuthAuthorizationHeader");
		}
	}

	/**
	 * Leaves a non-jauth Authorization header, such as Basic, in place.
	 */
	private static void removeJAuthAuthorization(HttpRequest request) {
		if (hasJAuthAuthorization(request))
			request.method.removeRequestHeader("Authorization");
	}

	/**
	 * True when any Authorization request header, once trimmed, has the jauth scheme. It returns
	 * false when there are no such headers.
	 */
	private static boolean hasJAuthAuthorization(HttpRequest request) {
		for (Header h : request.method.getRequestHeaders("Authorization")) {
			String value = h.getValue().trim();
			if (JAUTH_PATTERN.matcher(value).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The request starts with no host configuration and the client's shared state. getURI and the
	 * handlers then fall back to the method's or the client's host configuration.
	 */
	private int executeHttpMethod(HttpMethod method, boolean retry) throws TeamServiceException, IOException {
		_tracer.enter("executeHttpMethod(method, retry)");
		try {
			HttpState state = httpClient.getState();
			HttpRequest request = new HttpRequest(null, method, state);
			return executeHttpMethod(request, serverHandlesJAuth, retry);
		} finally {
			_tracer.leave("executeHttpMethod(method, retry)");
		}
	}

	/**
	 * Returns the final status code or throws. The order is: pick the timeout, copy state into a
	 * private state, send, handle a challenge, re-send once, check for a remaining challenge, copy
	 * cookies back, then map the status. The jauth token request comes through here with useJAuth
	 * false, so it is sent without a jauth header.
	 */
	private int executeHttpMethod(HttpRequest request, boolean useJAuth, boolean retry) throws TeamServiceException, IOException {

		_tracer.enter("executeHttpMethod(request, useJAuth, retry)");

		try {

			//Pull out the read timeout once.
			int soTimeout = server.getConfiguration().getSocketTimeout();
			// A numeric header value, such as "60000", overrides the configured timeout for this
			// call. A non-numeric value keeps the configured one.
			Header        soTimeoutHeader = request.method.getRequestHeader("http.socket.timeout");

			if (
				/*
				 * A socket timeout request header is favored over the default.
				 */
				(soTimeoutHeader != null) && (soTimeoutHeader.getValue() != null)
				) {

				try {
					soTimeout = Integer.parseInt(soTimeoutHeader.getValue());
				} catch (NumberFormatException nfe) {
					// An invalid value is ignored and the default is kept.
				}

			}

			// Set this once for each method executed.
			httpClient.getParams().setSoTimeout(soTimeout);

			// A host already set on the method is only logged as a warning, and execution goes on.
			HostConfiguration methodConfiguration = request.method.getHostConfiguration();

			if (methodConfiguration != null && methodConfiguration.isHostSet()) {
				Protocol protocol = methodConfiguration.getProtocol();
				String host = methodConfiguration.getHost();
				int    port = methodConfiguration.getPort();

				logger.warn(
						NLS.bind(
								"HttpMethod should not have a defined host\n\tProtocol: {0}\n\tHost: {1}\n\tPort: {2}",
								protocol.toString(), new Object[]{host, port}
								)
					);
			}

			int statusCode = -1;

			// Built first so createTemporaryHttpState can look up the credentials for this host
			// and port.
			URI requestUri = getURI(request);

			HttpState state = request.state;
			// Work done during the exchange lands in privateState, including a jauth token stored
			// by a handler. Only its cookies are copied back to the shared state at the end, not
			// its credentials.
			HttpState privateState = createTemporaryHttpState(state, requestUri);
			request = request.changeState(privateState);

			if (useJAuth) {
				_tracer.debug("Adding JAuth Authorization header");
				addJAuthAuthorizationHeader(request);
			}

			// Redirects and challenges are left to followRedirects and the handlers, so each hop
			// passes through this class.
			request.method.setFollowRedirects(false);
			request.method.setDoAuthentication(false);
			statusCode = executePrimitiveRequest(request);

			_tracer.debug("Executed httpRequest on URL \"%s\": statusCode: %d",requestUri.toString(),statusCode);

			boolean authenticationHandled;
			try {
				// A 503 received while authenticating is returned as the status code. A 503 in the
				// final response instead raises ServiceNotAvailableException below.
				authenticationHandled = handleAuthenticationChallenge(request);
			} catch (ServiceNotAvailableDuringAuthException ex) {
				statusCode = ex.getStatusCode();
				return statusCode;
			}

			// False both when no challenge was found and when a handler failed. In either case the
			// first response's status is kept and mapped below, so a failed basic login ends as a
			// 401 AuthenticationException.
			if (authenticationHandled) {
				_tracer.debug("Authentication challenge handled");
				// After a handled challenge the jauth header is rebuilt from any token the handler
				// stored. If jauth was found unsupported, the header is dropped so container auth
				// can apply.
				if (useJAuth) {
					if (serverHandlesJAuth) {
						_tracer.debug("Adding JAuth Authorization header");
						addJAuthAuthorizationHeader(request);
					} else {
						removeJAuthAuthorization(request);
					}
				}

				request.method.setFollowRedirects(false);
				request.method.setDoAuthentication(false);

				// Test-only delay before the re-send. Both test properties are then cleared, so
				// the delay and the token expiration apply once until they are set again.
				if (retry && useJAuth && serverHandlesJAuth && clientUnderTest()) {
					int seconds = getExecuteWaitTimeForTest();
					if (seconds != -1) {
						try { Thread.sleep(seconds*1000); }
						catch (InterruptedException e) { e.printStackTrace(); }
					}
					unsetExecuteWaitTimeForTest();
					unsetTokenExpirationForTest();
				}

				statusCode = executePrimitiveRequest(request);
				_tracer.debug("Executed httpRequest on URL \"%s\": statusCode: %d",requestUri.toString(),statusCode);

				// authOnly true follows a 302 only when it carries the auth-required header, so an
				// ordinary redirect in the re-sent response is not read as a challenge.
				AuthChallengeHandler challengeHandler = detectAuthenticationChallenge(request, true);
				if (challengeHandler != null) {
					// Status of the response that carried the challenge. After followed redirects
					// this may belong to a different method than request.method.
					statusCode = challengeHandler.getRequest().method.getStatusCode();
					if (retry && challengeHandler instanceof JAuthChallengeHandler && allowJAuthFailureRetries()) {
						// Retry once after a failed jauth authentication; the
						// retry itself is not retried, so this cannot loop.
						_tracer.debug("Retrying request because of failed jauth authentication");
						// Runs from scratch on the client's shared state, with retry false and the
						// current serverHandlesJAuth.
						statusCode = executeHttpMethod(request.method, false);
						// request.method is the same HttpMethod the retry sent, so this inspects
						// the retry's response. A challenge still present there ends in an
						// AuthenticationException.
						challengeHandler = detectAuthenticationChallenge(request, true);
						if (challengeHandler != null) {
							_tracer.trace("executeHttpMethod: Unexpected authChallenge - throwing AuthenticationException");
							throwAuthenticationException(request, getAppropriateRequestURL(request));
						}
					} else {
						_tracer.trace("executeHttpMethod: Unexpected authChallenge - throwing AuthenticationException");
						throwAuthenticationException(request, getAppropriateRequestURL(request));
					}
				}
			}

			// Reached only when no earlier step returned or threw. The 503-during-auth return and
			// every exception skip this copy.
			state.addCookies(privateState.getCookies());

			// Responses relayed by the proxy are returned unmapped, so a 401 or 500 from the
			// proxied target reaches the caller as a plain status code.
			if (isResponseFromProxyTarget(request)) {
				_tracer.debug("Response from JFAM proxy - exiting");
				return statusCode;
			}

			// Each case below throws, except that the default returns a 404 when handle404 is
			// false and any code below 300.
			switch (statusCode) {
			case HttpStatus.SC_SERVICE_UNAVAILABLE: {
				String message = NLS.bind(
						Messages.getServerString(NLS_UNAVAILABLE_ERROR),
						request.method.getURI(), new Object[] {});
				ServiceNotAvailableException exp = new ServiceNotAvailableException(
						message, statusCode);
				// For requests sent through the repository's proxy, getAppropriateRequestURL
				// reports the proxied target URI instead of the proxy URI.
				exp.setRequestUri(getAppropriateRequestURL(request));
				exp.addHeaders(request.method.getResponseHeaders());
				_tracer
						.trace("executeHttpMethod: Throwing ServiceNotAvailableException");
				throw exp;
			}

			case HttpStatus.SC_NOT_IMPLEMENTED: {
				String message = NLS.bind(Messages
						.getServerString(NLS_NOT_IMPLEMENTED_ERROR), request
						.getMethod().getURI(), new Object[] {});
				ServiceNotAvailableException exp = new ServiceNotAvailableException(
						message, statusCode);
				exp.setRequestUri(getAppropriateRequestURL(request));
				exp.addHeaders(request.method.getResponseHeaders());
				_tracer
						.trace("executeHttpMethod: Throwing ServiceNotAvailableException");
				throw exp;
			}

			case HttpStatus.SC_FORBIDDEN: {
				String message = NLS.bind(Messages
						.getServerString(NLS_FORBIDDEN_ERROR), request
						.getMethod().getURI(), new Object[] {});
				// A 403 becomes an AuthenticationException whose cause is a
				// PermissionDeniedException carrying the same message.
				Throwable wrappedCause = new PermissionDeniedException(message);
				AuthenticationException exp = new AuthenticationException(
						message, wrappedCause, statusCode);
				exp.setRequestUri(getAppropriateRequestURL(request));
				exp.addHeaders(request.method.getResponseHeaders());
				_tracer
						.trace("executeHttpMethod: Throwing AuthenticationException");
				throw exp;
			}

			case HttpStatus.SC_UNAUTHORIZED: {
				String message = NLS.bind(Messages
						.getServerString(NLS_UNAUTHORIZED_ERROR), request
						.getMethod().getURI(), new Object[] {});
				AuthenticationException exp = new AuthenticationException(
						message, statusCode);
				exp.setRequestUri(getAppropriateRequestURL(request));
				exp.addHeaders(request.method.getResponseHeaders());
				_tracer
						.trace("executeHttpMethod: Throwing AuthenticationException");
				throw exp;
			}

			// A 302 that reaches this point was not handled as an auth redirect. Over plain http
			// it is reported as an insecure-protocol error with "http" and "https" as message
			// arguments; over https it becomes a general client error.
			case HttpStatus.SC_MOVED_TEMPORARILY: {

				// Reads the shared client's scheme, not the request's.
				String protocol = httpClient.getHostConfiguration()
						.getProtocol().getScheme();
				if (protocol.compareToIgnoreCase("http") == 0) {
					String message = NLS
							.bind(
									Messages
											.getServerString("ClientHttpUtil.ErrorInsecureHttpConnection"),
									request.getMethod().getURI(),
									new Object[] { "http",
											"https" });
					_tracer
							.trace("executeHttpMethod: Throwing InsecureProtocolException");
					throw new InsecureProtocolException(message, statusCode);
				}
				_tracer.trace("executeHttpMethod: Throwing httpClientError");
				// throwHttpClientError always throws, so control never reaches the default case
				// from here.
				throwHttpClientError(request, statusCode);
			}

			default: {
				// Examples: with handle404 false, 404 returns 404; 304 and 500 are thrown as
				// client errors; 200 and 204 are returned.
				if (!handle404 && HttpStatus.SC_NOT_FOUND == statusCode) {
					_tracer.trace("executeHttpMethod: not handling 404");
					return statusCode;
				}
				if (statusCode >= 300) {
					_tracer.trace("executeHttpMethod: Throwing httpClientError for statusCode %d",statusCode);
					throwHttpClientError(request, statusCode);
					// SHOULD NOT REACH
				}
				_tracer.trace("executeHttpMethod: statusCode == %d", statusCode);
				return statusCode;
			}

			}
		} finally {

			_tracer.leave("executeHttpMethod(request, useJAuth, retry)");

		}
	}

	/**
	 * Used when a challenge remains after the re-send. The exception always carries 401, whatever
	 * the actual status, and its message includes a dump of the request and response state.
	 */
	private void throwAuthenticationException(HttpRequest request,
			String requestUri) throws AuthenticationException {
		String message = NLS.bind(Messages
				.getServerString(NLS_UNEXPECTED_AUTH_ERROR), requestUri,
				new Object[] {});
		message = dumpResponseState(request, message);
		AuthenticationException exp = new AuthenticationException(message,
				HttpStatus.SC_UNAUTHORIZED);
		exp.setRequestUri(requestUri);
		exp.addHeaders(request.method.getResponseHeaders());
		throw exp;
	}

	/**
	 * Builds a multi-line diagnostic covering the client host configuration, the method's auth
	 * state and host configurations, the request and the response. Authorization and
	 * Proxy-Authorization values are replaced by <hidden>; other headers are written with
	 * toExternalForm.
	 */
	private String dumpResponseState(HttpRequest request, String message) {

		StringBuffer buf = new StringBuffer(message != null ? message : ""); //$NON-NLS-1$
		buf.append("\nHTTP Client"); //$NON-NLS-1$
		buf.append("\nHost Config: "); //$NON-NLS-1$
		buf.append(httpClient.getHostConfiguration());
		buf.append("\n\nMETHOD");
		buf.append("\nAuth State: ");
		buf.append(request.method.getHostAuthState());
		buf.append("\nMethod HostConfig: ");
		buf.append(request.method.getHostConfiguration());
		buf.append("\nRequest struct HostConfig: ");
		buf.append(request.hostConfig);
		buf.append("\n\nREQUEST"); //$NON-NLS-1$
		buf.append("\nName: ");
		buf.append(request.method.getName());
		buf.append("\nPath: ");
		buf.append(request.method.getPath() != null ? request.method.getPath()
				: "");
		buf.append("\nURI: ");
		// getURI on the method can throw. Its message is written in place of the URI so the dump
		// still finishes.
		try {
			buf.append(request.method.getURI());
		} catch (Exception e) {
			buf.append("Error getting URI: ").append(e.getMessage());
		}
		buf.append("\nRequest Headers:\n");
		for (Header header : request.method.getRequestHeaders()) {
			buf.append('\t');
			if ("Authorization".equalsIgnoreCase(header.getName())
					|| "Proxy-Authorization".equalsIgnoreCase(header.getName())) {
				// Credentials and tokens are kept out of the message
				buf.append(header.getName()).append(": <hidden>\r\n");
			} else {
				buf.append(header.toExternalForm());
			}
		}
		buf.append("\n\nRESPONSE");
		buf.append("\nStatus Line: ");
		buf.append(request.method.getStatusLine() != null ? request.method
				.getStatusLine().toString() : "");
		buf.append("\nResponse Headers:\n");
		for (Header header : request.method.getResponseHeaders()) {
			buf.append('\t');
			buf.append(header.toExternalForm());
		}
		return buf.toString();
	}

	/**
	 * Immutable group of host configuration, method and state. The change methods return copies,
	 * so swapping in a redirect method or a private state leaves the caller's request unchanged. A
	 * null hostConfig means the method's or the client's configuration is used.
	 */
	class HttpRequest {
		final HostConfiguration hostConfig;
		final HttpMethod method;
		final HttpState state;

		HttpRequest(HostConfiguration hostConfig, HttpMethod method,
				HttpState state) {
			this.hostConfig = hostConfig;
			this.method = method;
			this.state = state;
		}

		HttpMethod getMethod() {
			return method;
		}

		HttpRequest changeMethod(HttpMethod newMethod) {
			return new HttpRequest(hostConfig, newMethod, state);
		}

		HttpRequest changeHostConfig(HostConfiguration hostConfig) {
			return new HttpRequest(hostConfig, method, state);
		}

		HttpRequest changeState(HttpState state) {
			return new HttpRequest(hostConfig, method, state);
		}
	}

	/**
	 * handleChallenge returns true when the challenge was answered and the original request should
	 * be re-sent. getRequest gives the request that received the challenge, whose status
	 * executeHttpMethod reports when a challenge remains.
	 */
	static interface AuthChallengeHandler {
		boolean  handleChallenge() throws TeamServiceException, IOException;
		HttpRequest getRequest();
	}

	/**
	 * Answers a Basic challenge by re-sending the challenged request once, with preemptive Basic
	 * credentials taken from the state for the request's host and port.
	 */
	class BasicAuthChallengeHandler implements AuthChallengeHandler {
		private final HttpRequest request;

		public BasicAuthChallengeHandler(HttpRequest request) {
			this.request = request;
		}

		public HttpRequest getRequest() {
			return request;
		}

		public boolean handleChallenge() throws TeamServiceException, IOException {
			try {
				_tracer.enter("BasicAuthChallengeHandler#handleChallenge");

				// A null request counts as handled.
				if (request == null) {
					_tracer.trace("BasicAuthChallengeHandler - request == null");
					return true;
				}

				HostConfiguration hostConfig = request.hostConfig;
				if (hostConfig == null) {
					_tracer.debug("Request HostConfiguration not available - using httpClient HostConfiguration");
					hostConfig = httpClient.getHostConfiguration();
				}

				AuthScope challengeScope = new AuthScope(hostConfig.getHost(), hostConfig.getPort());
				UsernamePasswordCredentials storedCredentials = (UsernamePasswordCredentials) request.state.getCredentials(challengeScope);

				// Missing user name or password: request them again.
				if (!TransportAuthUtil.credDefined(storedCredentials)) {
					_tracer.trace("BasicAuthChallengeHandler#handleChallenge - throwing emptyCredsException");
					throwEmptyCredsException(storedCredentials);
				}

				Header authHeader = request.method.getRequestHeader("Authorization");

				// Remove any existing Authorization header before sending the credentials.
				if (authHeader != null)
					request.method.removeRequestHeader("Authorization");

				// Send the credentials preemptively; the previous setting is restored afterwards.
				boolean authPreempt = httpClient.getParams().getBooleanParameter("http.authentication.preemptive", false);
				httpClient.getParams().setAuthenticationPreemptive(true);

				// The credential charset comes from a system property, ISO-8859-1 by default, and
				// stays set on the shared client after this call.
				String encoding = getCredentialCharset();
				httpClient.getParams().setCredentialCharset(encoding);
				boolean autoAuth = request.method.getDoAuthentication();
				// Turned on for this send only, so HttpClient adds the Basic header. The finally
				// block restores it.
				request.method.setDoAuthentication(true);

				try {
					boolean noPasswordAuthFailures = true;

					request.method.setFollowRedirects(false);
					// Redirects are not followed here. The 302 branch below inspects the Location
					// header itself.
					int statusCode = executePrimitiveRequest(request);
					// Thrown as the private subclass so executeHttpMethod returns the 503 status
					// instead of treating it as a failed login.
					if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
						ServiceNotAvailableDuringAuthException ex = new ServiceNotAvailableDuringAuthException(
								"Encountered SERVICE_UNAVAILABLE error during basic auth", statusCode);
						_tracer.trace("BasicAuthChallengeHandler#handleChallenge - throwing AuthenticationException on 503");
						throw ex;
					} else if (statusCode >= 400 && statusCode <= 599) {
						_tracer.trace("BasicAuthChallengeHandler#handleChallenge - unexpected status code %d", statusCode);
						return false;
					} else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
						// A redirect to the authenticated identity URL is followed
						// to complete the login.
						Header location = request.method.getResponseHeader("Location");

						// Only a Location containing /authenticated/identity triggers the visit.
						// Any other 302 leaves the result true.
						if (location != null && location.getValue().contains(AUTHENTICATED_IDENTITY_URI)) {
							try {
								_tracer.debug("Visiting authenticationURL");
								int authStatusCode = TransportAuthUtil.visitAuthenticatedURLWithStatus(server.getRepositoryPath(), httpClient, request.state);
								// A 401 from the identity URL makes the handler report failure.
								noPasswordAuthFailures = authStatusCode != HttpStatus.SC_UNAUTHORIZED;
							} catch (TransportAuthException e) {
								_tracer.trace("BasicAuthChallengeHandler#handleChallenge - throwing TeamServiceException: %s", e.getMessage());
								throw new TeamServiceException(e.getMessage());
							}
						}
					}
					return noPasswordAuthFailures;
				} finally {
					// restore request state.
					request.method.setDoAuthentication(autoAuth);
					httpClient.getParams().setAuthenticationPreemptive(authPreempt);
				}
			} finally {
				_tracer.leave("BasicAuthChallengeHandler#handleChallenge");
			}
		}

		// Charset used to encode basic auth credentials; defaults to ISO-8859-1.
		private String getCredentialCharset() {
			return System.getProperty("com.ibm.team.repository.transport.client.basic.auth.credential.charset", "ISO-8859-1");
		}

	}

	/**
	 * Answers a jauth challenge by POSTing to the token_uri from WWW-Authenticate and storing the
	 * response body as the user_token cookie. On the re-send, addJAuthAuthorizationHeader picks
	 * the token up from that cookie.
	 */
	class JAuthChallengeHandler implements AuthChallengeHandler {
		private final HttpRequest request;

		public JAuthChallengeHandler(HttpRequest request) {
			this.request = request;
		}

		public HttpRequest getRequest() {
			return request;
		}

		private String getTokenURL() throws TeamServiceException {
			Header authenticateHeader = request.method.getResponseHeader("WWW-Authenticate");
			String authenticateHeaderValue = authenticateHeader.getValue();
			Pattern p = Pattern.compile("token_uri\\s*=\\s*\"([^\"]+)\"");
			Matcher matcher = p.matcher(authenticateHeaderValue);
			if (!matcher.find()) {
				throw new TeamServiceException(
						NLS.bind(
								"A JAuth authorization header was found but it didn't include a token_uri.  The full header value was \"{0}\".",
								authenticateHeaderValue));
			}
			String tokenURIString = matcher.group(1);
			if (clientUnderTest()) {
				int expiration = tokenExpirationForTest();
				if (expiration != -1) {
					tokenURIString = String.format("%s?expiration=%d",tokenURIString,expiration);
				}
			}
			return tokenURIString;
		}

		public boolean handleChallenge() throws TeamServiceException,
		IOException {
			_tracer.enter("JAuthChallengeHandler#handleChallenge");
			try {
				String tokenURL = getTokenURL();

				// The token URL must be absolute, because buildPathAndHostConfig rejects relative
				// locations.
				PathAndHostConfig pathAndHostConfig = buildPathAndHostConfig(tokenURL,
						request);
				PostMethod issueTokenMethod = createPostMethod(pathAndHostConfig.path);

				// Copies the credentials for the challenged URI to the token URL's host, so the
				// token request can authenticate. It also returns the user name sent in the userid
				// header.
				String userId = migrateCredentials(request.state, getURI(request),
						tokenURL);

				try {
					// Shares the challenged request's state, so cookies and migrated credentials
					// are seen by both.
					HttpRequest newRequest = new HttpRequest(pathAndHostConfig.config, issueTokenMethod, request.state);
					addUseridHeader(userId,issueTokenMethod);
					newRequest.method.setDoAuthentication(false);
					try {
						// useJAuth false sends the token request without a jauth header.
						int statusCode = executeHttpMethod(newRequest, false, false);
						if (statusCode == HttpStatus.SC_OK) {
							String token =
									issueTokenMethod.getResponseBodyAsString();
							// Stored under the repository path with no expiry, in the outer call's
							// private state. That call later copies the cookie to the shared
							// state.
							storeJAuthToken(null, server.getRepositoryPath(),
									request.state, token, -1);
						} else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
							// A 503 from the token issuer is reported as
							// unavailability, not as missing JAuth support.
							throw new ServiceNotAvailableDuringAuthException(
									"SC_SERVICE_UNAVAILABLE error during authentication attempt", HttpStatus.SC_SERVICE_UNAVAILABLE);
						} else {
							_tracer.trace("JAuthChallengeHandler#handleChallenge - unexpected status code %d", statusCode);
							return false;
						}
					} catch (ServiceNotAvailableException e) {
						// The subclass marks a 503 during authentication and is passed up to
						// executeHttpMethod, which returns its status. A plain
						// ServiceNotAvailableException, from a final 501 or 503 on the token
						// request, falls through to the fallback below.
						if (e instanceof ServiceNotAvailableDuringAuthException)
							throw e;

						// The server does not handle JAuth; fall back to container auth.
						_tracer.trace("JAuthChallengeHandler#handleChallenge - jauth unavailable, attempting to fall back to container auth");
						// Cleared for this instance, so the re-send and later sends go without the
						// jauth header.
						serverHandlesJAuth = false;
						request.state.addCookies(newRequest.state.getCookies());
					}
				} finally {
					// Released on every path, including the false return and exceptions.
					issueTokenMethod.releaseConnection();
				}

				// Also true after the fallback, so the caller re-sends without jauth.
				return true;
			} finally {
				_tracer.leave("JAuthChallengeHandler#handleChallenge");
			}
		}
	}

	/**
	 * Answers a form-login challenge: clears the method's auth scheme, turns off preemptive auth
	 * on the shared client, runs the form login through TransportAuthUtil and follows its
	 * redirects. executeHttpMethod then re-sends the original request.
	 */
	class FormAuthChallengeHandler implements AuthChallengeHandler {
		private final HttpRequest request;

		public FormAuthChallengeHandler(HttpRequest request) {
			this.request = request;
		}

		public HttpRequest getRequest() {
			return request;
		}

		public boolean handleChallenge() throws TeamServiceException, IOException {
			_tracer.enter("FormAuthChallengeHandler#handleChallenge");
			try {
				HostConfiguration hostConfig = request.hostConfig;
				if (hostConfig == null) {
					_tracer.debug("Request HostConfiguration not available - using httpClient HostConfiguration");
					hostConfig = httpClient.getHostConfiguration();
				}
				AuthScope challengeScope = new AuthScope(hostConfig.getHost(),
						hostConfig.getPort());
				UsernamePasswordCredentials storedCredentials = (UsernamePasswordCredentials) request.state
				.getCredentials(challengeScope);

				// An empty user name or password throws before any login request is sent.
				if (!TransportAuthUtil.credDefined(storedCredentials)) {
					throwEmptyCredsException(storedCredentials);
				}

				// Clear old authentication state
				request.method.getHostAuthState().setAuthScheme(null);
				// Stays off on the shared client afterwards.
				httpClient.getParams().setAuthenticationPreemptive(false);
				HttpMethod authenticateMethod = null;
				try {
					String lastURL = request.method.getPath();
					authenticateMethod = TransportAuthUtil.formBasedAuthenticate(lastURL,
							request.hostConfig, httpClient, storedCredentials,
							request.state);
					// authOnly false follows every 302 of the login exchange. It stops at a
					// non-302, at the token URL, or at the second hop after the identity URL.
					HttpRequest lastRequest = followRedirects(
							new HttpRequest(request.hostConfig, authenticateMethod,
									request.state), false);
					lastRequest.method.releaseConnection();
				} catch (TransportAuthException e) {
					URI requestUri = getURI(request);
					AuthenticationException ex = new AuthenticationException(e.getMessage(), e.getCause());
					ex.setRequestUri(requestUri.toString());
					ex.addHeaders(request.method.getResponseHeaders());
					_tracer.trace("FormAuthChallengeHandler#handleChallenge#Throwing TransportAuthException");
					throw ex;
				}
				return true;
			} finally {
				_tracer.leave("FormAuthChallengeHandler#handleChallenge");
			}
		}
	}

	/**
	 * Provide an HttpMethod provider to be used to provide HttpMethod instances.
	 * Setting this to null will cause a default method provider to be used.
	 * @param mp
	 */
	public static void setMethodProvider(MethodProvider mp) {
		methodProvider = mp;
	}

	/**
	 * When a provider is set, it creates the token requests.
	 */
	private PostMethod createPostMethod(String uri) {
		if (methodProvider != null)
			return methodProvider.createPostMethod(uri);
		return new PostMethod(uri);
	}

	/**
	 * Follows redirects from the request's last response, then picks a handler from the final
	 * status. A 401 gets jauth or Basic from WWW-Authenticate, or Basic from a requested BASIC
	 * auth scheme when that header is absent. Any other status gets form login if it carries the
	 * auth-required header. Returns null otherwise, including for a 401 whose scheme is something
	 * else.
	 */
	private AuthChallengeHandler detectAuthenticationChallenge(HttpRequest request, boolean authOnly) throws TeamServiceException, IOException {
		_tracer.enter("detectAuthenticationChallenge");
		try {
			// Read before redirects are followed, because the redirect GETs carry no Authorization
			// header.
			boolean requestingJAuth = hasJAuthAuthorization(request);
			HttpRequest finalRequest = followRedirects(request, authOnly);
			int statusCode = finalRequest.method.getStatusCode();
			AuthChallengeHandler handler = null;
			switch (statusCode) {
			case HttpStatus.SC_UNAUTHORIZED:
				_tracer.debug("Handling unauthorized status code");
				Header authenticateHeader = finalRequest.method.getResponseHeader("WWW-Authenticate");
				if (authenticateHeader != null) {
					String value = authenticateHeader.getValue();
					_tracer.debug("Handling authenticateHeader \"%s\"", value);
					if (JAUTH_PATTERN.matcher(value).matches()) {
						// jauth challenge
						HttpRequest requestToExecute = request;
						// The handler gets the request that received the 401, which is the last
						// redirect target when any redirect was followed, so it re-sends to that
						// URL.
						if (finalRequest != request)
							requestToExecute = finalRequest;
						// The connection is released before the handler sends anything.
						finalRequest.method.releaseConnection();
						handler = new JAuthChallengeHandler(requestToExecute);
					} else if (BASIC_PATTERN.matcher(value).matches()) {
						// Basic login challenge
						HttpRequest requestToExecute = request;
						if (finalRequest != request)
							requestToExecute = finalRequest;
						finalRequest.method.releaseConnection();
						handler = new BasicAuthChallengeHandler(requestToExecute);
					}
				} else {
					// No WWW-Authenticate header, let's just check the auth state to see
					// if we should handle this challenge
					AuthScheme authScheme = finalRequest.method.getHostAuthState().getAuthScheme();
					// Relies on the auth state HttpClient recorded for the previous send.
					if (authScheme != null && finalRequest.method.getHostAuthState().isAuthRequested() &&
							authScheme.getSchemeName().equalsIgnoreCase("BASIC")) {
						// Basic login challenge
						HttpRequest requestToExecute = request;
						if (finalRequest != request) {
							_tracer.debug("finalRequest != request");
							requestToExecute = finalRequest;
						}
						finalRequest.method.releaseConnection();
						handler = new BasicAuthChallengeHandler(requestToExecute);
					}
				}
				break;

			default:

				// A non-401 status, including a 302 that authOnly left unfollowed, is a form
				// challenge only when the auth-required header is present.
				if (TransportAuthUtil.hasAuthRequiredHeader(finalRequest.method)) {
					finalRequest.method.releaseConnection();
					// Form based login challenge
					handler = new FormAuthChallengeHandler(finalRequest);
				}
				break;
			}

			// A jauth attempt answered with another scheme means the server does not do jauth. The
			// flag stays false for the rest of this instance's sends.
			if (requestingJAuth && handler != null && !(handler instanceof JAuthChallengeHandler)) {
				serverHandlesJAuth = false;
			}

			String handlerName = "no handler";
			if (handler != null)
				handlerName = handler.getClass().getSimpleName();

			_tracer.trace("Returning handler: \"%s\"", handlerName);
			return handler;
		} finally {
			_tracer.leave("detectAuthenticationChallenge");
		}
	}

	/**
	 * Copies the credentials stored for the original URI's host and port to the target's host,
	 * port and scheme, in any realm. Returns the user name when they are username/password
	 * credentials, otherwise null. The original must be absolute. A relative target adds no
	 * credentials but still yields the user name.
	 */
	private static String migrateCredentials(HttpState state,
			URI originalUri, String targetURLString) {

		_tracer.enter("migrateCredentials");

		try {
			if (!originalUri.isAbsolute()) {
				_tracer.trace("migrateCredentials - throwing IAE as URI not absolute");
				throw new IllegalArgumentException(
						NLS
								.bind(
										"Credentials cannot be migrated from the original URI, \"{0}\", because it is relative.",
										originalUri.toString()));
			}

			final AuthScope originalAuthScope = new AuthScope(
					originalUri.getHost(), originalUri.getPort());

			final Credentials originalCredentials = state
					.getCredentials(originalAuthScope);

			URI targetUri;

			try {
				targetUri = new URI(targetURLString);
			} catch (URISyntaxException e) {
				_tracer.trace("migrateCredentials - throwing URISyntaxException");
				throw new IllegalArgumentException(
						NLS
								.bind(
										"The target URI, \"{0}\", was not a valid URI.",
										targetURLString), e);
			}

			if (targetUri.isAbsolute()) {

				if (originalCredentials != null) {

					_tracer.debug("Creating new AuthScope and updating credentials");
					final AuthScope targetAuthScope = new AuthScope(targetUri
							.getHost(), targetUri.getPort(),
							AuthScope.ANY_REALM, targetUri.getScheme());

					state.setCredentials(targetAuthScope, originalCredentials);

				}

			}

			if (originalCredentials instanceof UsernamePasswordCredentials) {
				String userName = ((UsernamePasswordCredentials) originalCredentials)
				.getUserName();
				_tracer.trace("migrateCredentials - userName %s", userName);
				return userName;
			}

			_tracer.trace("migrateCredentials - returning null");
			return null;

		} finally {
			_tracer.leave("migrateCredentials");
		}

	}


	/*
	 * Issue HTTP requests until 302 redirects go away. Redirects to a JAuth
	 * token issuing URI are not followed, and neither are further redirects
	 * after the authenticated identity URI unless form auth is requested.
	 */
	private HttpRequest followRedirects(HttpRequest request,
			boolean authOnly) throws IOException, TeamServiceException {
		_tracer.enter("followRedirects - authOnly == %s, statusCode == %d",authOnly,request.method.getStatusCode());

		// Set once a redirect to the identity URL has been followed. The next 302 then ends the
		// loop unless form auth is requested.
		boolean handledAuthenticatedIdentity = false;
		try {
			// Each pass releases the current response, sends a GET to the Location and checks the
			// new status. The returned request is the last one sent, or the one whose redirect was
			// not followed.
			while (request.method.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				_tracer.debug("Handling 302");
				// In authOnly mode only the first 302 is tested for the auth-required header. Once
				// that header is seen, every following redirect is followed.
				if (authOnly &&
						!TransportAuthUtil.hasAuthRequiredHeader(request.method)) {
					_tracer.trace("followRedirects - only following auth redirects");
					return request;
				} else
					authOnly = false;
				Header location =
						request.method.getResponseHeader("Location");
				// A 302 without a Location header throws, naming the requested URI.
				if (location == null) {
					URI requestedURI = getURI(request);
					_tracer.trace("followRedirects - throwing TeamServiceException");
					throw new TeamServiceException(
							NLS.bind(
									"A redirect request was received from the server in the response from \"{0}\", but no location was received.",
									requestedURI.toString()));
				}
				// Released before returning as well, so a caller that gets this request back reads
				// its status and headers from the released method.
				request.method.releaseConnection();
				String locationURL = location.getValue();
				// A redirect to the token URL is returned unfollowed, so
				// detectAuthenticationChallenge examines the 302 itself.
				if (isIssueTokenURL(locationURL)) {
					_tracer.trace("followRedirects - issueToken URL: %s",locationURL);
					return request;
				}

				// After the authenticated identity URI has been visited, a further
				// redirect is returned to the caller unless form auth is requested.
				if (handledAuthenticatedIdentity && !TransportAuthUtil.formAuthRequested(request.method)) {
					_tracer.trace("followRedirects - received a 302 after having seen identity servlet - URL: %s", locationURL);
					return request;
				}

				if (isAuthenticatedIdentity(locationURL))
					handledAuthenticatedIdentity = true;

				// Carry the credentials over to the redirect target.
				migrateCredentials(request.state, getURI(request),
						locationURL);
				// The new GET carries none of the original request's headers, so no jauth or Basic
				// Authorization header goes with it.
				request = createGetRequestForRedirect(locationURL, request);
				request.method.setFollowRedirects(false);
				request.method.setDoAuthentication(false);
				// The status is not checked here; the loop condition reads it from the method.
				executePrimitiveRequest(request);
			}

			return request;
		} finally {
			_tracer.leave("followRedirects");
		}
	}

	private static boolean isIssueTokenURL(String url) {
		_tracer.enter("isIssueTokenURL");
		try {
			if (url == null) {
				_tracer.trace("isIssueTokenURL - url == null");
				return false;
			}
			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				error("Exception parsing url \"%s\": %s",url,e.getMessage());
				_tracer.trace("isIssueTokenURL - false");
				return false;
			}
			String segment = UriUtil.trimTrailingSlash(uri.getPath());
			boolean isTokenUrl = segment.endsWith(ISSUE_TOKEN_URI);
			_tracer.trace("isTokenUrl - value == %s",isTokenUrl);
			return isTokenUrl;

		} finally {
			_tracer.leave("isIssueTokenURL");
		}
	}

	private static boolean isAuthenticatedIdentity(String url) {
		_tracer.enter("isAuthenticatedIdentity");
		try {
			if (url == null) {
				_tracer.trace("isAuthenticatedIdentity - url == null");
				return false;
			}
			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				error("Exception parsing url \"%s\": %s",url,e.getMessage());
				_tracer.trace("isAuthenticatedIdentity - false");
				return false;
			}
			String segment = UriUtil.trimTrailingSlash(uri.getPath());
			boolean isAuthenticatedIdentityUrl = segment.endsWith(AUTHENTICATED_IDENTITY_URI);
			_tracer.trace("isAuthenticatedIdentity - value == %s",isAuthenticatedIdentityUrl);
			return isAuthenticatedIdentityUrl;

		} finally {
			_tracer.leave("isAuthenticatedIdentity");
		}
	}

	/**
	 * Raw request path, including any query and fragment, together with the host configuration to
	 * send it on.
	 */
	static class PathAndHostConfig {
		private final String  path;
		private final HostConfiguration config;

		PathAndHostConfig(String path, HostConfiguration config) {
			this.path = path;
			this.config = config;
		}
	}

	/**
	 * Keeps the request's state and swaps in a GET for the location's path and, when needed, a new
	 * host configuration.
	 */
	@SuppressWarnings("deprecation")
	private HttpRequest createGetRequestForRedirect(String location,
			HttpRequest request) throws TeamServiceException,
			IOException {
		_tracer.enter("createGetRequestForRedirect");
		try {
			PathAndHostConfig pathAndHostConfig = buildPathAndHostConfig(location,
					request);
			request = request.changeHostConfig(pathAndHostConfig.config);
			GetMethod method = new GetMethod(pathAndHostConfig.path);
			return request.changeMethod(method);
		} finally {
			_tracer.leave("createGetRequestForRedirect");
		}
	}

	private static boolean isResponseFromProxyTarget(HttpRequest request) {
		_tracer.enter("isResponseFromProxyTarget");
		try {
			boolean retVal;
			Header proxyHeader = request.getMethod().getResponseHeader(VIA_PROXY_HEADER);
			// Boolean.parseBoolean treats any value other than "true", in any case, as false.
			retVal = proxyHeader != null && Boolean.parseBoolean(proxyHeader.getValue());
			_tracer.trace("isResponseFromProxyTarget - return = %s",retVal);
			return retVal;
		} finally {
			_tracer.leave("isResponseFromProxyTarget");
		}
	}

	/**
	 * Splits an absolute location into a request path and a host configuration. A relative
	 * location throws IllegalStateException, and an unparsable one throws TeamServiceException
	 * naming the request URI.
	 */
	private PathAndHostConfig buildPathAndHostConfig(String newLocation,
			HttpRequest request) throws TeamServiceException, IOException {
		_tracer.enter("buildPathAndHostConfig - location = %s",newLocation);
		try {
			URI requestURI = getURI(request);
			URI locationURI;
			try {
				locationURI = new URI(newLocation);
				if (!locationURI.isAbsolute()) {
					_tracer.trace("buildPathAndHostConfig - unexpected relative URI");
					throw new IllegalStateException(String.format(
							"The URI \"%s\" is expected to be absolute",
							newLocation));
				}
			} catch (URISyntaxException e) {
				_tracer.trace("buildPathAndHostConfig - throwing URISyntaxException: %s",e.getMessage());
				throw new TeamServiceException(NLS.bind("The location, \"{0}\", relative to \"{1}\" could not be resolved.",
						newLocation, new Object[] { requestURI.toString() }), e);
			}

			/*
			 * A new host configuration is built from the location when its authority
			 * differs from the request's or the request has no host configuration.
			 */
			HostConfiguration hostConfig = request.hostConfig;
			// The request's configuration is reused only when the location's authority is
			// equivalent to the request's. A location on another host, or a request with no
			// configuration, gets one built by the server from the location's scheme, host and
			// port.
			if (!HostUtil.authorityEquivalent(requestURI, locationURI) || hostConfig == null) { // Different authority or no given host config
				hostConfig = server.buildHostConfiguration(locationURI.getScheme(),locationURI.getHost(),locationURI.getPort());
			}

			// Build the path based on the given locationURI.
			String path = locationURI.getRawPath();
			String query = locationURI.getRawQuery();
			if (query != null) {
				path = path + '?' + query;
			}
			String fragment = locationURI.getRawFragment();
			if (fragment != null) {
				path = path + '#' + fragment;
			}
			return new PathAndHostConfig(path, hostConfig);
		} finally {
			_tracer.leave("buildPathAndHostConfig");
		}
	}

	/**
	 * authOnly false, so every 302 is followed before looking for a challenge. Returns the
	 * handler's result, or false when no handler applies.
	 */
	private boolean handleAuthenticationChallenge(HttpRequest request) throws TeamServiceException, IOException {
		_tracer.enter("handleAuthenticationChallenge");
		try {
			AuthChallengeHandler handler = detectAuthenticationChallenge(request, false);
			if (handler != null) {
				boolean noPasswordAuthFailures = handler.handleChallenge();
				_tracer.trace("handleAuthenticationChallenge - return = %b",noPasswordAuthFailures);
				return noPasswordAuthFailures;
			}
			_tracer.trace("handleAuthenticationChallenge - return = %s","false");
			return false;
		} finally {
			_tracer.leave("handleAuthenticationChallenge");
		}
	}


	/**
	 * The only place HttpClient.executeMethod is called. It refreshes the server's proxy host and
	 * proxy credentials, adds the component configuration header, and maps transport exceptions to
	 * repository exceptions. The more specific HttpClient exceptions are caught before their
	 * supertypes.
	 */
	private int executePrimitiveRequest(HttpRequest request) throws TeamServiceException, IOException {
		_tracer.enter("executePrimitiveRequest");
		try {
			int statusCode = -1;
			// Computed before sending so every error path can report the URI.
			URI requestUri = getURI(request);
			try {
				server.updateHostConfigProxy(request.hostConfig);
				server.updateProxyCredentials(request.state);
				addComponentConfigurationHeaders(request.method);
				// Server challenges are handled here (doAuthentication is off), which also stops HttpClient
				// answering a proxy's 407: the proxy credentials, when given, go with the request.
				AuthState proxyAuth = request.method.getProxyAuthState();
				// Proxy credentials are sent preemptively only when a proxy auth scope is
				// configured and no proxy scheme has been chosen yet.
				if (server.getProxyAuthScope() != null && proxyAuth.getAuthScheme() == null)
					proxyAuth.setPreemptive();
				statusCode = httpClient.executeMethod(request.hostConfig, request.method, request.state);
			} catch (org.apache.commons.httpclient.auth.AuthenticationException e) {
				AuthenticationException ex = new AuthenticationException(httpErrorMessage(
						NLS_HTTP_ERROR_AUTHENTICATION,request,e),e, HttpStatus.SC_UNAUTHORIZED);
				ex.setRequestUri(requestUri.toString());
				ex.addHeaders(request.method.getResponseHeaders());
				_tracer.trace("executePrimitiveRequest - Throwing AuthenticationException");
				throw ex;
			} catch (HttpException e) {
				TeamServiceException ex = new TeamServiceException(httpErrorMessage(
						NLS_HTTP_ERROR_SERVICE,request,e),e);
				ex.setRequestUri(requestUri.toString());
				ex.addHeaders(request.method.getResponseHeaders());
				_tracer.trace("executePrimitiveRequest - Throwing HttpException");
				throw ex;
			} catch (ConnectTimeoutException e) {
				ConnectionException ex = new ConnectionException(httpErrorMessage(
						NLS_HTTP_ERROR_TIMEOUT,request,e),e);
				ex.setRequestUri(requestUri.toString());
				_tracer.trace("executePrimitiveRequest - Throwing ConnectTimeoutException");
				throw ex;
			} catch (NoHttpResponseException e) {
				NoResponseException ex = new NoResponseException(httpErrorMessage(
						NLS_HTTP_ERROR_NO_RESPONSE,request,e),e);
				ex.setRequestUri(requestUri.toString());
				_tracer.trace("executePrimitiveRequest - Throwing NoHttpResponseException");
				throw ex;
			} catch (SocketException e) {
				ConnectionException c = new ConnectionException(
						httpErrorMessage(NLS_HTTP_ERROR_SOCKET,request,e),e);
				c.setRequestUri(requestUri.toString());
				_tracer.trace("executePrimitiveRequest - Throwing SocketException");
				throw c;
			} catch (UnresolvedAddressException e) {
				HostUnknownException ex = new HostUnknownException(
						httpErrorMessage(NLS_HTTP_ERROR_INVALID,request,e),
						e);
				ex.setRequestUri(requestUri.toString());
				_tracer.trace("executePrimitiveRequest - Throwing UnresolvedAddressException");
				throw ex;
			} catch (UnknownHostException e) {
				HostUnknownException ex = new HostUnknownException(
						httpErrorMessage(NLS_HTTP_ERROR_UNKNOWN_HOST,request,e),
						e);
				ex.setRequestUri(requestUri.toString());
				_tracer.trace("executePrimitiveRequest - Throwing UnknownHostException");
				throw ex;
			} catch (IOException e) {
				// Catch-all for the remaining IOExceptions. For example, a read timeout is a
				// SocketTimeoutException rather than a SocketException, so it arrives here and is
				// rethrown unchanged when wrapIOException is false.
				if (wrapIOException) {
					TeamServiceException ex = new TeamServiceException(httpErrorMessage(request,e),e);
					ex.setRequestUri(requestUri.toString());
					_tracer.trace("executePrimitiveRequest - Throwing TeamServiceException");
					throw ex;
				}
				_tracer.trace("executePrimitiveRequest - Throwing catch-all IOException");
				throw e;
			}
			_tracer.trace("executePrimitiveRequest - statusCode = %d",statusCode);
			return statusCode;
		} finally {
			_tracer.leave("executePrimitiveRequest");
		}
	}

	private HttpState createTemporaryHttpState(HttpState state, URI requestURI) throws MalformedURLException
	{
		_tracer.enter("createTemporaryHttpState");
		try {
			HttpState privateState = new HttpState();
			privateState.addCookies(state.getCookies());
			int port = requestURI.getPort();
			if (port == -1) {
				port = requestURI.toURL().getDefaultPort();
			}
			AuthScope as = new AuthScope(requestURI.getHost(), port);
			Credentials cred = state.getCredentials(as);
			if (cred != null) {
				_tracer.debug("Setting credentials on returned state");
				privateState.setCredentials(as, cred);
			}
			as = server.getProxyAuthScope();
			if (as != null) {
				_tracer.debug("Proxy AuthScope != null");
				cred = state.getProxyCredentials(as);
				if (cred != null) {
					_tracer.debug("Setting proxy credentials on returned state");
					privateState.setProxyCredentials(as, cred);
				}
			}

			return privateState;
		} finally {
			_tracer.leave("createTemporaryHttpState");
		}
	}


	/**
	 * Sets Accept-Language from the JVM's default locale, joining language, country and variant
	 * with hyphens, replacing any existing value. en_US gives "en-US" and plain fr gives "fr".
	 */
	public static void setAcceptLanguageHeader(HttpMethod method) {
		if (method == null) {
			throw new IllegalArgumentException("method must not be null");
		}
		_tracer.enter("setAcceptLanguageHeader");
		try {
			Locale locale = Locale.getDefault();
			StringBuffer buffer = new StringBuffer(locale.getLanguage());
			String country = locale.getCountry();
			if (country.length() > 0) {
				buffer.append('-').append(country);
			}
			String variant = locale.getVariant();
			if (variant.length() > 0) {
				buffer.append('-').append(variant);
			}
			String headerVal = buffer.toString();
			_tracer.trace("setAcceptLanguageHeader - value == %s",headerVal);
			method.setRequestHeader("Accept-Language", headerVal); //$NON-NLS-1$
		} finally {
			_tracer.leave("setAcceptLanguageHeader");
		}
	}

	/**
	 * Always throws. The message names the service when there is one and includes the URL-decoded
	 * status text, so "Not+Found" reads "Not Found". When decodeExceptions is on, the server's
	 * exception becomes the cause. A VersionMismatchException cause turns the thrown exception
	 * into a VersionMismatchException wrapping the original.
	 */
	private void throwHttpClientError(HttpRequest request, int statusCode) throws TeamServiceException {
		_tracer.enter("throwHttpClientError");
		try {
			String decodedStatusText = URLDecoder.decode(request.method.getStatusText());
			String message = null;
			if (service == null) {
				String template = Messages.getServerString(NLS_GENERAL_ERROR_UNKNOWN_SERVICE);
				message = NLS.bind(template, statusCode, decodedStatusText);
			} else {
				String template = Messages.getServerString(NLS_GENERAL_ERROR);
				message = NLS.bind(template, service.toString(), statusCode, decodedStatusText);
			}

			TeamServiceException exp = new TeamServiceException(message, statusCode);

			// A failure to work out the URI is only logged, and the exception is still thrown.
			try {
				exp.setRequestUri(getAppropriateRequestURL(request));
			} catch (IOException e) {
				try {
					error("Error determining request URI \"%s\": %s",request.method.getURI(),e.getMessage());
				} catch (URIException ex) {
					error("Error determining request URI: %s",e.getMessage());
				}
			}

			exp.addHeaders(request.method.getResponseHeaders());

			if (decodeExceptions) {
				// Add the server exception response to the client exception.
				if (service == null) {
					// then assume it is from our repository
					appendReadException(exp, request.method);
				} else
					appendNestedException(exp, request.method);
			}

			// A version mismatch from the server is thrown as a VersionMismatchException
			Throwable cause = exp.getCause();
			// Only the direct cause is checked. appendReadException puts its result there when exp
			// has no cause yet.
			if (cause instanceof VersionMismatchException) {
				exp = new VersionMismatchException(cause.getMessage(), exp, statusCode);
			}

			throw exp;
		} finally {
			_tracer.leave("throwHttpClientError");
		}
	}

	/**
	 * Reads a JSON-serialized exception from the body and attaches it at the end of exp's cause
	 * chain. It returns unchanged when Content-Type has more than one element, is not JSON, or the
	 * body is null. With no Content-Type it still tries JSON with the ISO8859 default. Charset,
	 * read and deserialization errors are swallowed so the original exception still goes out.
	 */
	private static void appendReadException(TeamServiceException exp,
			HttpMethod method) {
		Header responseHeader = method.getResponseHeader("Content-Type");
		String encoding = CharsetEncoding.ISO8859.toString();
		if (responseHeader != null) {
			HeaderElement[] elements = responseHeader.getElements();
			if (elements.length != 1)
				return;
			String type = elements[0].getName();
			if (!MediaType.JSON.toString().equals(type))
				return;
			NameValuePair nvp = elements[0].getParameterByName("charset");
			if (nvp != null)
				encoding = nvp.getValue();
		}

		try {
			byte[] body = method.getResponseBody();
			if (body == null)
				return;
			Charset charset = Charset.forName(encoding);
			ByteArrayInputStream stream = new ByteArrayInputStream(body);
			Reader reader = new InputStreamReader(stream, charset);
			IDeserializer2 deserializer = IDeserializer2.FACTORY.newInstance(
					MediaType.JSON, null);
			Throwable cause = deserializer.deserializeException(reader,
					ClientHttpUtil.class.getClassLoader(), null);
			// initCause is applied to the last link because a throwable accepts only one cause.
			Throwable walker = exp;
			while (walker.getCause() != null)
				walker = walker.getCause();
			walker.initCause(cause);
		} catch (IllegalCharsetNameException e) {
		} catch (UnsupportedCharsetException e) {
		} catch (IOException e) {
		} catch (SerializeException e) {
		}
	}

	/**
	 * Always throws a 401 AuthenticationException, treating empty strings as missing. User "bob"
	 * with password "" gives the missing-password message, and null credentials give the missing
	 * user name and password message.
	 */
	private static void throwEmptyCredsException(
			UsernamePasswordCredentials storedCredentials)
	throws AuthenticationException {

		_tracer.enter("throwEmptyCredsException");

		try {

			String username = null;
			String password = null;

			if (storedCredentials != null) {
				username = storedCredentials.getUserName();
				password = storedCredentials.getPassword();
				if (username != null && username.length() == 0)
					username = null;

				if (password != null && password.length() == 0)
					password = null;
			}

			if (username == null && password == null) {
				_tracer.trace("throwEmptyCredsException - missing username and password");
				throw new AuthenticationException(
						Messages.getServerString(NLS_MISSING_USERNAME_PASSWORD),
						HttpStatus.SC_UNAUTHORIZED);
			}

			if (username == null) {
				_tracer.trace("throwEmptyCredsException - missing username");
				// username was null, but password was not
				throw new AuthenticationException(Messages
						.getServerString(NLS_MISSING_USERNAME),
						HttpStatus.SC_UNAUTHORIZED);
			}

			// username was not null, but password was
			_tracer.trace("throwEmptyCredsException - missing password");
			throw new AuthenticationException(Messages
					.getServerString(NLS_MISSING_PASSWORD),
					HttpStatus.SC_UNAUTHORIZED);

		} finally {

			_tracer.leave("throwEmptyCredsException");

		}

	}

	private String httpErrorMessage(HttpRequest request, Exception e) throws URIException, IOException {
		return httpErrorMessage(NLS_HTTP_ERROR, request, e);
	}

	/**
	 * Argument {0} falls back to the exception's class name when it has no message, so a bare
	 * SocketException shows "java.net.SocketException".
	 */
	private String httpErrorMessage(String messageKey, HttpRequest request, Exception e) throws URIException, IOException {
		// {0} == exception message (or class name), {1} == full URI
		String msg = (e.getMessage() == null) ? e.getClass().getName() : e
				.getMessage();

		URI u = getURI(request);
		return NLS.bind(
				Messages.getServerString(messageKey),
				msg, u.toString());
	}

	/**
	 * Uses the request's host configuration, or the method's when the request has none; if that
	 * one has no host set, the client's is used. The method's path, query and fragment are added.
	 * A URISyntaxException is rethrown as an IOException with the original as its cause.
	 */
	private URI getURI(HttpRequest request) throws IOException {
		_tracer.enter("getURI");
		try {
			HostConfiguration hostConfiguration = request.hostConfig;
			if (hostConfiguration == null) {
				hostConfiguration = request.method.getHostConfiguration();
			}
			if (!hostConfiguration.isHostSet()) {
				hostConfiguration = httpClient.getHostConfiguration();
			}
			String protocol = hostConfiguration.getProtocol().getScheme();
			String host = hostConfiguration.getHost();
			int port = hostConfiguration.getPort();
			org.apache.commons.httpclient.URI reqURI = request.method.getURI();
			URI u;
			try {
				u = new URI(protocol,null,host,port,reqURI.getPath(),reqURI.getQuery(),reqURI.getFragment());
			} catch (URISyntaxException e) {
				IOException ioe = new IOException(e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
			_tracer.trace("getURI = %s",u.toString());
			return u;
		} finally {
			_tracer.leave("getURI");
		}
	}

	/*
	 * For a request through the server's proxy, returns the target URI from the
	 * proxy's uri query parameter. The request URI itself is returned for other
	 * requests, for a 401 without the web UI proxy header, or when the parameter
	 * is missing.
	 */
	private String getAppropriateRequestURL(HttpRequest request) throws IOException {

		_tracer.enter("getProxyURL");

		try {

			URI u = getURI(request);
			// Anything outside the repository's proxy path is reported as is.
			if (!isProxyUri(u)) {
				String s = u.toString();
				_tracer.trace("getProxyURL = %s",s);
				return s;
			}

			// On a 401, the proxied target is reported only when the response carries the web UI
			// proxy header.
			if (request.method.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

				Header[] responseHeaders = request.method.getResponseHeaders(FROM_WEBUI_PROXY_HEADER);
				if ((responseHeaders == null) || (responseHeaders.length == 0)) {
					String s = u.toString();
					_tracer.trace("getProxyURL = %s",s);
					return s;
				}

			}

			Map<String,String[]> parms = LocationUtil.parseQueryParameters(u.getQuery());
			String[] uriParm = parms.get(PROXY_URI_PARM);

			// A proxy URI without the uri parameter is logged and reported as is.
			if ((uriParm == null) || (uriParm.length == 0)) {
				String s = u.toString();
				error("Unexpected missing %s parameter from proxy URI \"%s\"",PROXY_URI_PARM,s);
				return s;
			}

			// When the parameter repeats, only its first value is used.
			String s = uriParm[0];
			_tracer.trace("getProxyURL = %s",s);
			return s;

		} finally {

			_tracer.leave("getProxyURL");

		}

	}

	private String buildProxyUri() {

		_tracer.enter("buildProxyUri");

		try {

			String repoUri = server.getRepositoryURL();
			// No slash is inserted, so the result depends on whether the repository URL ends with
			// one.
			String proxyUri = repoUri + PROXY_CONTEXT_SEGMENT;

			_tracer.trace("buildProxyUri - %s",proxyUri);

			return proxyUri;
		} finally {

			_tracer.leave("buildProxyUri");

		}

	}

	/**
	 * True if the given uri's authority is the same as the server's proxy URI
	 * and the given URI's path starts with the proxy URI's path.
	 * @param requestUri
	 * @return
	 */
	private boolean isProxyUri(URI requestUri) {
		_tracer.enter("isProxyUri");

		URI proxyUri = null;

		try {

			try {

				// Rebuilt from the repository URL on each call. A parse failure is logged and
				// treated as not a proxy URI.
				proxyUri = new URI(buildProxyUri());

			} catch (URISyntaxException e) {

				error("Error resolving proxy URI: %s",e.getMessage());
				return false;

			}

			if (!HostUtil.authorityEquivalent(requestUri, proxyUri)) {
				_tracer.trace("isProxyUri - false");
				return false;
			}

			if (UriUtil.startsWithPath(proxyUri, requestUri)) {
				_tracer.trace("isProxyUri - true");
				return true;
			}

			_tracer.trace("isProxyUri - false");

		} finally {
			_tracer.leave("isProxyUri");
		}

		return false;

	}

	/**
	 * Used when a service is known. Decodes a SOAP envelope from the response body, and when its
	 * body holds a Fault that decodes to a throwable, sets that as the direct cause and marks the
	 * exception as coming from the server. Any Throwable raised on the way is swallowed so the
	 * original exception is still thrown.
	 */
	private void appendNestedException(TeamServiceException exception,
			HttpMethod method) {

		WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE
		.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
		try {

			Envelope envelope = demarshallEnvelope(webServicesMarshaller, method);
			Body body = envelope.getBody();
			Throwable throwable = null;
			if (body != null) {
				Fault fault = body.getFault();
				if (fault != null) {
					throwable = constructExceptionFromFault(fault);
					if (throwable != null) {
						// Attach the decoded server exception as the cause
						exception.initCause(throwable);
						exception.setFromServer(true);
					}
				}
			}

		} catch (Throwable anythingRecoverable) {
			// Fail-safe. If we failed to marshal a Fault or face some
			// other exception, still throw the original TeamServiceException
		}
	}

	private Throwable constructExceptionFromFault(Fault fault) {

		// Decodes with the service's class loader, so the fault can name exception classes that
		// loader can load.
		return MarshallerUtil.decodeFault(fault, service
				.getServiceClassLoader());
	}

	/**
	 * Wraps the body stream in a GZIPInputStream with an 8192-byte buffer when any
	 * Content-Encoding header value equals gzip, ignoring case. A combined value such as "gzip,
	 * br" does not match.
	 */
	private static Envelope demarshallEnvelope( WebServicesMarshaller webServicesMarshaller, HttpMethod postMethod ) throws IOException, MarshallingException
	{
		Header[] headers = postMethod.getResponseHeaders( "Content-Encoding" );
		if( headers == null ) headers = new Header[0];
		boolean gzipped = false;
		for( int i = 0; i < headers.length; i++ )
		{
			if( headers[i].getValue().equalsIgnoreCase("gzip") )
				gzipped=true;
		}
		InputStream responseStream = postMethod.getResponseBodyAsStream();
		if( gzipped )
			responseStream = new GZIPInputStream( responseStream, 8192 );
		return (Envelope)webServicesMarshaller.demarshalInputStreamToObject( responseStream );
	}

	/**
	 * Shared by error() and the host warning in executeHttpMethod.
	 */
	private static final Log logger = LogFactory.getLog(ClientHttpUtil.class);

	/**
	 * Formats with String.format only when error logging is enabled. A null message is dropped.
	 */
	protected static void error(String message, Object... args) {
		if (message == null)
			return;
		if (logger.isErrorEnabled())
			logger.error(String.format(message, args));
	}

	//If we have a valid userid, make sure it is sent to the server
	public static  void addUseridHeader(String userId, HttpMethod method) {
		if (userId == null)
			return;
		try {
			// Encoded as UTF-8 for URLs, so "jo doe" becomes "jo+doe".
			userId = URLEncoder.encode(userId, CharsetEncoding.UTF8.name());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		// addRequestHeader appends, so two calls on one method give two userid headers.
		method.addRequestHeader("X-com-ibm-team-userid", userId);
	}

	/**
	 * Read on every call, so changing the property takes effect at once.
	 */
	private static boolean clientUnderTest() {
		String property = System.getProperty(PROP_SYSTEM_TEST, "false");
		return Boolean.parseBoolean(property);
	}

	private static int tokenExpirationForTest() {
		if (clientUnderTest()) {
			String property = System.getProperty(PROP_TEST_TOKEN_EXPIRATION, "-1");
			// A non-numeric property value makes Integer.parseInt throw NumberFormatException.
			return Integer.parseInt(property);
		}
		return -1;
	}

	/**
	 * Cleared after one use by the test hook in executeHttpMethod.
	 */
	private static void unsetTokenExpirationForTest() {
		System.clearProperty(PROP_TEST_TOKEN_EXPIRATION);
	}

	/**
	 * Same parsing as tokenExpirationForTest; -1 means no wait.
	 */
	private static int getExecuteWaitTimeForTest() {
		if (clientUnderTest()) {
			String property = System.getProperty(PROP_TEST_EXECUTE_WAIT_TIME, "-1");
			return Integer.parseInt(property);
		}
		return -1;
	}

	private static void unsetExecuteWaitTimeForTest() {
		System.clearProperty(PROP_TEST_EXECUTE_WAIT_TIME);
	}

	/**
	 * Outside test mode the retry is always allowed. In test mode any value other than "true"
	 * turns it off.
	 */
	private static boolean allowJAuthFailureRetries() {
		if (clientUnderTest()) {
			String property = System.getProperty(PROP_TEST_ALLOW_JAUTH_FAILURE_RETRIES, "true");
			return Boolean.parseBoolean(property);
		}
		return true;
	}

	/**
	 * Adds the registry's component versions header unless the method already has one or the
	 * registry returns null. It runs on every primitive send, so redirect GETs and token requests
	 * carry it too.
	 */
	private static void addComponentConfigurationHeaders(HttpMethod method) {
		_tracer.enter("addComponentConfigurations");
		try {
			if (method == null) {
				_tracer.trace("addComponentConfigurations - null method argument");
				return;
			}

			// Determine if a component configuration header has already been set
			Header requestHeader = method.getRequestHeader("X-com-ibm-team-configuration-versions");
			if (requestHeader != null) {
				_tracer.trace("addComponentConfigurations - component configuration header present");
				return;
			}

			List<ComponentConfiguration> componentConfigurations = ComponentConfigurationRegistry.INSTANCE
			.getComponentConfigurations();
			if (componentConfigurations == null) {
				_tracer.trace("addComponentConfigurations - null component configuration");
				return;
			}

			String headerValue = ComponentConfigurationRegistry.formatConfigurationsForHttpHeader(componentConfigurations);
			method.setRequestHeader(
					"X-com-ibm-team-configuration-versions",
					headerValue);
			_tracer.trace("addComponentConfigurations - component configuration header added");
		} finally {
			_tracer.leave("addComponentConfigurations");
		}
	}

	/**
	 * Marks a 503 received while authenticating. executeHttpMethod returns its status instead of
	 * throwing, and JAuthChallengeHandler passes it up instead of falling back to container auth.
	 */
	private static class ServiceNotAvailableDuringAuthException extends ServiceNotAvailableException {
		public ServiceNotAvailableDuringAuthException(String message, int httpStatusCode) {
			super(message,httpStatusCode);
		}
	}

}
