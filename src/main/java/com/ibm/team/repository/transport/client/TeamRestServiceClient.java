/*
 * Builds REST connections to a team server for one service binding and runs one HTTP request
 * through each. The outer client checks its arguments and hands its server and binding to a new
 * RestClientConnection on each call, addressed either by a Location or by a URI relative to the
 * service. A connection collects caller headers; then one do* call fixes the HTTP method, builds
 * the path, sets default, version, user id and caller headers, executes through ClientHttpUtil,
 * and wraps status, headers and body into a Response that getResponse keeps. An execution failure
 * is rethrown only after that Response is stored, so callers can still inspect it.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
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
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST service client implementation.  
 * 
 * It is initialized with a RemoteTeamServer (for connections) 
 * and a service binding to use for the URI path.
 * 
 */
public class TeamRestServiceClient implements ITeamRestServiceClient {

    /** Value sent in the user-agent header of every request */
    private static final String UserAgent = TeamRestServiceClient.class.getName(); 

    /**
     * Supplies the repository URL, user id and service lookup to each connection, and is passed to
     * ClientHttpUtil to run the request.
     */
    private final RemoteTeamServer _remoteTeamServer;
    /**
     * Binding name placed after "service/" in relative-URI paths and used to look up the service
     * version header.
     */
    private final String _serviceBinding;

    /**
     * Constructor.
     * @param remoteTeamServer The team server for this service client.
     * The <code>RemoteTeamServer</code> is used to create the connections.
     * @param serviceClass the service class whose name is used as the service binding.
     * @throws IllegalArgumentException if remoteTeamServer or serviceClass is null.
     */
    public TeamRestServiceClient(RemoteTeamServer remoteTeamServer, Class<?> serviceClass, ClassLoader serviceClassLoader) {
        if (remoteTeamServer == null)
            throw new IllegalArgumentException("remoteTeamServer must not be null"); //$NON-NLS-1$

        if (serviceClass == null)
            throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS-1$

        _remoteTeamServer  = remoteTeamServer;
        // Class.getName gives the fully qualified binary name, so a nested class yields the
        // Outer$Inner form.
        _serviceBinding = serviceClass.getName();
    }

    /**
     * Takes the binding name directly; the null checks match the class-based constructor.
     */
    public TeamRestServiceClient(RemoteTeamServer remoteTeamServer, String serviceBinding, ClassLoader serviceClassLoader) {
        if (remoteTeamServer == null)
            throw new IllegalArgumentException("remoteTeamServer must not be null"); //$NON-NLS-1$

        if (serviceBinding == null)
            throw new IllegalArgumentException("serviceBinding must not be null"); //$NON-NLS-1$

        _remoteTeamServer  = remoteTeamServer;
        _serviceBinding = serviceBinding;
    }

    /**
     * Each call returns a new connection, and a connection runs at most one request, so one
     * connection is needed per request.
     */
    public IRestClientConnection getConnection(Location loc) {

        if (loc == null)
            throw new IllegalArgumentException("location must not be null"); //$NON-NLS-1$

        return new RestClientConnection(_remoteTeamServer, _serviceBinding, loc);
    }

    /**
     * The relative URI is later appended after the repository URL, "service/" and the binding,
     * with any leading slash trimmed.
     */
    public IRestClientConnection getConnection(URI relUri) {
        if (relUri == null)
            throw new IllegalArgumentException("relative URI must not be null"); //$NON-NLS-1$

        return new RestClientConnection(_remoteTeamServer, _serviceBinding, relUri);
    }

    /**
     * Parameterized connection for a result reference.
     */
    public static class RestClientConnection implements IRestClientConnection {
        private static final Log logger = LogFactory.getLog(TeamRestServiceClient.class);

        private final RemoteTeamServer _remoteTeamServer;
        private final String _serviceBinding;
        /**
         * Captured once here, so this connection keeps the URL the server reported at
         * construction.
         */
        private final String _repoUrl;
        /**
         * Exactly one of _loc and _relUri is non-null; boundAbsoluteUri and toString choose their
         * branch on _loc.
         */
        private final Location _loc;
        private final URI _relUri;
        /**
         * Applied last in prepareMethod with setRequestHeader, which replaces existing headers of
         * the same name, so caller values win over the defaults.
         */
        private final HashMap<String, String> _headers = new HashMap<String, String>();
        /**
         * Set by doMethod even when execution fails, before the exception is rethrown.
         */
        private Response _response = null;
        /**
         * Null until the first do* call; once set, the connection refuses further headers and
         * requests.
         */
        private HttpMethod _httpMethod = null;

        /**
         * Create a connection for the given member values of a
         * TeamRestServiceClient, using the service binding and the
         * location to determine the URL.
         * 
         * @param server
         *            The team server for the {@link Location}.
         * @param serviceBinding
         *            The service binding used for the URL.
         * @param loc
         *            The location for the resource on the server.
         * 
         * @throws IllegalArgumentException
         *             if any of the arguments is null.
         */
        public RestClientConnection(RemoteTeamServer server, String serviceBinding, Location loc) {
            if (server == null)
                throw new IllegalArgumentException("remoteTeamServer must not be null"); //$NON-NLS-1$
            if (serviceBinding == null)
                throw new IllegalArgumentException("serviceBinding must not be null"); //$NON-NLS-1$

            if (loc == null)
                throw new IllegalArgumentException("loc must not be null"); //$NON-NLS-1$

            _remoteTeamServer = server;
            _repoUrl = server.getRepositoryURL();
            _serviceBinding = serviceBinding;
            _loc = loc;
            _relUri = null;
        }

        public RestClientConnection(RemoteTeamServer server, String serviceBinding, URI relUri) {
            if (server == null)
                throw new IllegalArgumentException("server must not be null"); //$NON-NLS-1$
            if (serviceBinding == null)
                throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS-1$
            if (relUri == null)
                throw new IllegalArgumentException("relUri must not be null"); //$NON-NLS-1$

            _remoteTeamServer = server;
            _repoUrl = server.getRepositoryURL();
            _serviceBinding = serviceBinding;
            _loc = null;
            _relUri = relUri;
        }


        /**
         * Headers are accepted only before the request runs; a null or empty name is ignored, a
         * null value is stored as an empty string, and a repeated name keeps the last value.
         */
        public void addRequestHeader(String name, String value) {
            if (_httpMethod != null)
                throw new IllegalStateException("Cannot add request headers to a connection has been previously run");
            if (name == null || name.length() == 0) // normalized version
                return;
            if (value == null) // normalized version
                value = ""; //$NON-NLS-1$
            _headers.put(name, value);
        }
        public Response doGet() throws TeamServiceException, TeamRepositoryException {
            return doMethod(new GetMethod());
        }
        public Response doOptions() throws TeamServiceException, TeamRepositoryException {
            return doMethod(new OptionsMethod());
        }
        /**
         * The body stream is read through a buffer of 16*1024 = 16384 bytes and sent with the
         * given content type.
         */
        public Response doPost(InputStream content, long contentLength, String contentType) throws TeamServiceException, TeamRepositoryException {
            PostMethod method = new PostMethod();
            RequestEntity requestEntity = new InputStreamRequestEntity(new BufferedInputStream(content, 16*1024),  contentType);
            method.setRequestEntity(requestEntity);
            return doMethod(method);
        }

        /**
         * Same as doPost, with a PUT method.
         */
        public Response doPut(InputStream content, long contentLength, String contentType) throws TeamServiceException, TeamRepositoryException {
            PutMethod method = new PutMethod();
            RequestEntity requestEntity = new InputStreamRequestEntity(new BufferedInputStream(content, 16*1024),  contentType);
            method.setRequestEntity(requestEntity);
            return doMethod(method);
        }

        public Response doDelete() throws TeamServiceException, TeamRepositoryException {
            return doMethod(new DeleteMethod());
        }

        /**
         * Runs the single request of this connection: guard against reuse, prepare, execute,
         * gather response headers and body, store the Response, then rethrow any execution
         * failure.
         */
        private Response doMethod(HttpMethod method) throws TeamServiceException, TeamRepositoryException {
            if (_httpMethod != null)
                throw new IllegalStateException("do* called multiple times on the same connection");
            // Assigned before prepareMethod, so a failure while preparing still leaves the
            // connection marked as used.
            _httpMethod = method;
            prepareMethod();

            //first execute
            int status = -1;
            // Held back so the Response is built and stored before the failure reaches the caller.
            TeamRepositoryException caughtException = null;
            try {
                // A 404 arrives here as an ItemNotFoundException thrown by executeMethod, not as a
                // status value.
                status = executeMethod();
            }
            catch (TeamRepositoryException e) {
                caughtException = e;
                // The status is read only if the request was actually sent; otherwise it stays -1,
                // which maps to ERROR.
                if (_httpMethod.hasBeenUsed())
                    status = _httpMethod.getStatusCode();
            }

            //then process output and results
            Header[] headers = _httpMethod.getResponseHeaders();
            // Response headers with a repeated name keep only the last value.
            Map<String, String> headersMap = new HashMap<String, String>(headers.length);
            for (Header header : headers) {
                headersMap.put(header.getName(), header.getValue());
            }
            InputStream responseStream = null;
            try {
                // A body stream is wrapped only when the method has one; on IOException the
                // connection is released at once because no stream will carry it further, and only
                // the message survives.
                if (_httpMethod.getResponseBodyAsStream() != null) {
                    responseStream = new ReleasingAndAbortingInputStream(_httpMethod);
                }
            }
            catch (IOException e) {
                //release right away, we weren't able to get anything
                _httpMethod.releaseConnection();
                throw new TeamServiceException(e.getMessage());
            }
            String statusText = null;
            // Status text exists only after the method has run; otherwise it stays null.
            if (_httpMethod.hasBeenUsed()) {
                statusText = _httpMethod.getStatusText();
            }
            // For example a 404 gives status 404 and NOT_FOUND here, and the held
            // ItemNotFoundException is thrown right after.
            _response = new Response(responseStream, headersMap, status, statusText, httpStatusToStatusCode(status)); 

            if (caughtException != null)
                throw caughtException;

            return _response;
        }

        /**
         * Maps 200 to OK, 304 to NOT_MODIFIED, 404 to NOT_FOUND and 201 to CREATED; every other
         * value, such as 204 or the -1 of an unsent request, becomes ERROR.
         */
        private Response.StatusCode httpStatusToStatusCode(int httpStatus) {
            Response.StatusCode statusCode;
            switch(httpStatus) {
            case HttpURLConnection.HTTP_OK:
                statusCode = Response.StatusCode.OK;
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                statusCode = Response.StatusCode.NOT_MODIFIED;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                statusCode = Response.StatusCode.NOT_FOUND;
                break;
            case HttpURLConnection.HTTP_CREATED:
                statusCode = Response.StatusCode.CREATED;
                break;
            default:
                statusCode = Response.StatusCode.ERROR;
                break;
            }
            return statusCode;
        }

        public void release() {
        }

        /**
         * Reads an item serialized as an EObject literal; a marshalling failure is wrapped in
         * TeamRepositoryException, and a result that is not an IItem fails the cast.
         */
        public IItem unmarshall(InputStream response) throws TeamRepositoryException {
            if (response == null)
                throw new IllegalArgumentException("response must not be null");
            Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.EOBJECT_LITERAL);
            try {
                return (IItem)marshaller.demarshalInputStreamToObject(response);
            } catch (MarshallingException e) {
                throw new TeamRepositoryException(e);
            }        }

        /**
         * Used only when _loc is non-null; combines it with the repository URL and binding.
         */
        private Location boundLocation() {
            return Location.location(_loc, _repoUrl, _serviceBinding);
        }

        public URI boundAbsoluteUri() throws TeamRepositoryException {
            if (_loc != null)
                return boundLocation().toAbsoluteUri();
            else {
                // No slash is inserted after _repoUrl, so it has to end with one: repository URL
                // R, binding "svc" and relUri "/items/1" give R + "service/svc/items/1".
                String uri = (_repoUrl + "service/" + _serviceBinding + "/" + HttpUtil.trimLeadingSlash(_relUri.toString()));
                try {
                    return new URI(uri);
                } catch (URISyntaxException e) {
                    // A string that does not parse is reported with a localized message naming the
                    // whole URI.
                    throw new TeamRepositoryException(NLS.bind(
                            Messages.getServerString("TeamRestServiceClient.UriSyntaxError"), //$NON-NLS-1$
                            uri), e);
                }
            }
        }

        /**
         * Set up the internal method: path, default headers, service version
         * header, user id and the headers added by the caller.
         * @throws TeamServiceException 
         */
        private void prepareMethod() throws TeamServiceException {
            // Lets the HTTP client answer authentication challenges for this method.
            _httpMethod.setDoAuthentication(true);

            // Set the URL in the method
            try {
                // Either failure from building the URI becomes a TeamServiceException that keeps
                // only the message.
                URI uri = boundAbsoluteUri();
                // Rebuilds a path-only URI from the raw parts, dropping scheme, host and port;
                // "%2$s" and "%3$s" pick the second and third arguments, so a missing query or
                // fragment is simply skipped, e.g. path "/p", no query, fragment "f" gives "/p#f".
                String formatString = "%s";
                if (uri.getQuery() != null) {
                    formatString += "?%2$s";  
                }

                if (uri.getFragment() != null) {
                    formatString += "#%3$s";  
                }

                try { 
                    // Raw parts keep their existing percent-escapes instead of decoding them; if
                    // reparsing fails, the absolute URI is used unchanged.
                    uri = new URI(String.format(formatString, uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment()));
                } catch (URISyntaxException e) {
                    // this really should not happen, but if it does we'll just log this happening and use
                    // what we have ...
                    logger.warn(String.format("URISyntaxException parsing URI: %s", e.getMessage()));
                }

                // the path is set as an ASCII escaped URI
                _httpMethod.setPath(uri.toASCIIString());
            } catch (IllegalStateException e) {
                throw new TeamServiceException(e.getMessage());
            } catch (TeamRepositoryException e) {
                throw new TeamServiceException(e.getMessage());
            }

            // set the user-agent header so it is easier to tell who is making the call 
            _httpMethod.setRequestHeader("User-Agent", UserAgent);

            //set the default headers for the method
            if (_httpMethod.getRequestHeader("Accept") == null)
                _httpMethod.setRequestHeader("Accept", HttpUtil.MediaType.XML.toString());
            if (_httpMethod.getRequestHeader("Accept-Charset") == null)
                _httpMethod.setRequestHeader("Accept-Charset", HttpUtil.CharsetEncoding.UTF8.toString());
            if (_httpMethod.getRequestHeader("Accept-Language") == null)
                ClientHttpUtil.setAcceptLanguageHeader(_httpMethod);
            //add the service version info header first since it'll be overridden from the user headers
            addServiceVersionHeader(_httpMethod, _serviceBinding);
            //set headers from the user
            String userid = _remoteTeamServer.getUserid();
            // The user id header goes on before the caller's headers are applied.
            ClientHttpUtil.addUseridHeader(userid, _httpMethod);
            // setRequestHeader replaces same-name headers, so a caller header overrides the
            // version header added above with addRequestHeader.
            Iterator<String> iter = _headers.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = _headers.get(key);
                _httpMethod.setRequestHeader(key, value);
            }
        }

        /**
         * Adds the service version header only when the server knows the service and its version
         * is non-empty.
         */
        private void addServiceVersionHeader(HttpMethod method, String serviceName) {
            ITeamService teamService = _remoteTeamServer.getServiceByName(serviceName);
            if (teamService == null)
                return;
            String version = teamService.getVersion();
            if (version == null || version.length() <= 0)
                return;
            // add the custom header
            method.addRequestHeader("X-com-ibm-team-service-version", version);
        }

        /**
         * The call context is set up before execution and torn down in the finally block, even
         * when execution throws; an IOException becomes a TeamServiceException carrying only its
         * message.
         */
        private int executeMethod() throws TeamServiceException, TeamRepositoryException {
            int status=HttpStatus.SC_INTERNAL_SERVER_ERROR;
            TeamServiceCallContextImpl.setUpCall(_httpMethod);
            try {
                status = ClientHttpUtil.executeHttpMethod(_remoteTeamServer, null, _httpMethod, false, true);
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    // The not-found exception carries the request path that was set in
                    // prepareMethod.
                    throw new ItemNotFoundException(_httpMethod.getPath());
                }
            } catch (IOException e) {
                throw new TeamServiceException(e.getMessage());
            }  
            catch (TeamRepositoryException te) {
                throw te;
            } finally {
                TeamServiceCallContextImpl.tearDownCall();
            }
            return status;
        }

        public String toString() {
            // One of the two is always non-null, as both constructors require.
            return _loc != null ? _loc.toString() : _relUri.toString();
        }

        /**
         * Returns the binding name, not a URI.
         */
        public String getServiceUri() {
            return _serviceBinding;
        }

        /**
         * Null before any do* call; set even when that call threw.
         */
        public Response getResponse() {
            return _response;
        }
    }
}
