package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * A client for invoking a service.
 * <p>
 * Typically, one of the {@link #getConnection(Location)} or {@link #getConnection(URI)} methods is used to obtain an
 * {@link IRestClientConnection}.
 */
public interface ITeamRestServiceClient {

    /**
     * A connection to a service. A connection can be used to invoke GET, OPTIONS, POST, PUT or DELETE against a service.
     */
    public interface IRestClientConnection {

        /**
         * An immutable representation of a response from a service.
         */
        public static class Response {

            /**
             * The status of the response irrespective of the return code.
             */
            public static enum StatusCode {
                /**
                 * The requested invocation was applied to the service
                 */
                OK,
                /**
                 * The invocation resulted in the service being created or updated.
                 */
                CREATED,
                /**
                 * The resource could not be found
                 */
                NOT_FOUND,
                /**
                 * The resource has not been modified since the last access.
                 */
                NOT_MODIFIED,
                /**
                 * The client should treat any uncommon return code as an error that requires user attention.
                 */
                ERROR
            }

            /**
             * The stream and headers are kept as passed, not copied. getAllResponseHeaders hands
             * back this same map instance.
             */
            private final InputStream _responseStream;
            private final Map<String,String> _headers;
            /**
             * Set independently of _httpStatusCode. Nothing here checks that a given StatusCode
             * goes with a given HTTP code.
             */
            private final StatusCode _statusCode;
            private final int _httpStatusCode;
            private final String _httpStatusText;

            /**
             * Constructor.
             * 
             * @param responseStream
             *            The response body
             * @param headers
             *            The response headers
             * @param httpStatusCode
             *            the http status code
             * @param httpStatusText
             *            the http status text
             * @param statusCode
             *            the status of the service invocation - one of the {@link StatusCode}s
             */
            public Response(InputStream responseStream, Map<String,String> headers, int httpStatusCode, String httpStatusText,
                StatusCode statusCode) {
                super();
                // headers must be non-null, because getResponseHeader dereferences it.
                // responseStream may be null when the body was empty. statusCode is taken as
                // given, whatever httpStatusCode is.
                _responseStream = responseStream;
                _headers = headers;
                _statusCode = statusCode;
                _httpStatusCode = httpStatusCode;
                _httpStatusText = httpStatusText;
            }

            /**
             * @return The response stream. May return null if the response body was empty.
             */
            public InputStream getResponseStream() {
                return _responseStream;
            }

            /**
             * Close the response stream if allocated
             */
            public void close() {
                // Does nothing without a body and never throws, because an IOException from the
                // stream is dropped. Every response from doGet, doOptions, doPost, doPut and
                // doDelete should pass through here.
                if (_responseStream != null) {
                    try {
                        _responseStream.close();
                    } catch (IOException e) {
                        // Do nothing. we are closing it anyway.
                    }
                }
            }

            /**
             * @param header
             *            The name of a header
             * @return The value of the header or null if it does not exist.
             */
            public String getResponseHeader(String header) {
                // Exact key lookup. Case handling of header names is whatever the supplied map
                // does.
                return _headers.get(header);
            }

            /**
             * @return A {@link Map} of header names to header values.
             */
            public Map<String,String> getAllResponseHeaders() {
                return _headers;
            }

            /**
             * @return The status of the service invocation, one of the {@link StatusCode}s.
             */
            public StatusCode getStatusCode() {
                // Caller-supplied classification. It may differ from getHttpStatusCode, e.g. a 200
                // is reported as ERROR if the constructor was given that.
                return _statusCode;
            }

            /**
             * @return the http status code
             */
            public int getHttpStatusCode() {
                // The numeric code as given, independent of getStatusCode.
                return _httpStatusCode;
            }

            /**
             * @return the http status text
             */
            public String getHttpStatusText() {
                return _httpStatusText;
            }
            

        }

        /**
         * Append a header to the requests.
         * 
         * @param headerName
         * @param value
         */
        public void addRequestHeader(String headerName, String value);

        /**
         * Perform an HTTP get.
         * 
         * @return The returned response. This response must be closed.
         */
        public Response doGet() throws TeamServiceException, TeamRepositoryException;

        /**
         * Perform an HTTP options request.
         * 
         * @return The returned response. This response must be closed.
         */
        public Response doOptions() throws TeamServiceException, TeamRepositoryException;

        /**
         * Perform an HTTP post.
         * 
         * @param in
         *            The data to post to the service.
         * @param length
         *            The length of the data to send. A -1 value can be used if the length is unknown.
         * @param contentType
         *            The content type or null for the content type to be not set.
         * @return The returned response. This response must be closed.
         */
        public Response doPost(InputStream in, long length, String contentType) throws TeamServiceException,
            TeamRepositoryException;

        /**
         * Perform an HTTP put.
         * 
         * @param in
         *            The data to post to the service.
         * @param length
         *            The length of the data to send. A -1 value can be used if the length is unknown.
         * @param contentType
         *            The content type or null for the content type to be not set.
         * @return The returned response. This response must be closed.
         */
        public Response doPut(InputStream in, long length, String contentType) throws TeamServiceException,
            TeamRepositoryException;

        /**
         * Perform an HTTP delete.
         * 
         * @return The returned response. This response must be closed.
         */
        public Response doDelete() throws TeamServiceException, TeamRepositoryException;

        /**
         * Unmarshalls the content of the input stream assuming that it contains a single item.
         * 
         * @param in
         *            The input stream to unmarshall
         * @return The unmarshalled item
         * @throws TeamRepositoryException
         *             if the input stream could not be unmarshalled
         */
        public IItem unmarshall(InputStream in) throws TeamRepositoryException;

        /**
         * Release the connection. Any further calls on the connection are not required to work.
         */
        public void release();

        /**
         * Provide the base URI used as a point of contractual trust.
         * 
         * @return The absolute URI whose protocol, host and port may be used for a trusted binding, or null if none
         *         exists.
         */
        public URI boundAbsoluteUri() throws TeamRepositoryException;

        /**
         * @return The URI associated with this connection.
         */
        public String getServiceUri();

        /**
         * @return The response associated with the current http method executed.
         */
        public Response getResponse();
    }

    /**
     * Provide a connection for a location.
     * 
     * @param location
     *            The destination of the communications.
     * @return A connection
     */
    public IRestClientConnection getConnection(Location location);

    /**
     * Provide a connection to the service.
     * <p>
     * The url should represent a connection base. A base is a URL that defines a namespace for semantically related
     * commands.
     * 
     * @param absoluteUri
     *            The absolute URI of the service
     * @return A connection
     */
    public IRestClientConnection getConnection(URI absoluteUri);

}
