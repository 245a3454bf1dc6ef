package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * This class provides/manages a connection for an http based service. The service can be called via get, put, post, delete or head.
 * The body in put and post is an {@link InputStream}. Any response received will be an input stream.
 */
public interface ITeamRawRestServiceClient {
    /**
     * A manager of a connection to a remote URL.
     */
    public interface IRawRestClientConnection {

        /**
         * Represents a response from a service.
         */
        public static class Response {

            public static enum StatusCode {
                OK, CREATED, NOT_FOUND, NOT_MODIFIED, ERROR
            }
            
            /**
             * The stream and header map are stored as passed, not copied. getAllResponseHeaders
             * returns this same map instance.
             */
            private final InputStream _responseStream;
            private final Map<String,String> _headers;
            private final int _statusCode;
            private String _statusText;

            /**
             * Constructor.
             * 
             * @param responseStream
             *            The response body
             * @param headers
             *            The response headers
             * @param statusCode
             *            the http status code
             * @param statusText
             *            the http status text
             */
            public Response(InputStream responseStream, Map<String,String> headers, int statusCode, String statusText) {
                super();
                // headers must not be null, because getResponseHeader dereferences it.
                // responseStream may be null for an empty body.
                _responseStream = responseStream;
                _headers = headers;
                _statusCode = statusCode;
                _statusText = statusText;
            }

            /**
             * Does nothing without a body and never throws, because an IOException from the stream
             * is dropped. Each response from doGet, doPost, doPut, doDelete and doHead must end
             * here or its stream stays open.
             */
            public void close() {
                if (_responseStream != null) {
                    try {
                        _responseStream.close();
                    } catch (IOException e) {
                        // Do nothing. we are closing it anyway.
                    }
                }
            }
          
            /**
             * @return The response stream.  May return 
             * null if the response body was empty.
             */
            public InputStream getResponseStream() {
                return _responseStream;
            }

            /**
             * @param header
             *            The name of a header
             * @return The value of the header or null if it does not exist
             */
            public String getResponseHeader(String header) {
                // Exact Map lookup. Whether header names match regardless of case depends on the
                // map given to the constructor.
                return _headers.get(header);
            }

            /**
             * @return A {@link Map} of header names to header values.
             */
            public Map<String,String> getAllResponseHeaders() {
                return _headers;
            }

            /**
             * @return The HTTP status code of the method invocation.
             */
            public int getStatusCode() {
                // The raw HTTP code as passed, e.g. 404. Nothing here maps it to a StatusCode.
                return _statusCode;
            }
            
            /**
             * @return The status text in the response.
             */
            public String getStatusText() {
                return _statusText;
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
         * Perform an HTTP post.
         * 
         * @param in
         *            The data to post to the service.
         * @param length
         *            The length of the data to send. A -1 value can be used if the length is unknown.
         * @param contentType
         *            the content type of the post data; can be null
         * @return The returned response. This response must be closed.
         */
        public Response doPost(InputStream in, long length, String contentType) throws TeamServiceException, TeamRepositoryException;

        /**
         * Perform an HTTP put.
         * 
         * @param in
         *            The data to post to the service.
         * @param length
         *            The length of the data to send. A -1 value can be used if the length is unknown.
         * @param contentType
         *            the content type of the put data; can be null
         * @return The returned response. This response must be closed.
         */
        public Response doPut(InputStream in, long length, String contentType) throws TeamServiceException, TeamRepositoryException;

        /**
         * Perform an HTTP delete.
         * 
         * @return The returned response. This response must be closed.
         */
        public Response doDelete() throws TeamServiceException, TeamRepositoryException;

        /**
         * Perform an HTTP head.
         * 
         * @return The returned response. This response must be closed.
         */
        public Response doHead() throws TeamServiceException, TeamRepositoryException;


        /**
         * @return The response associated with the current http method executed.
         */
        public Response getResponse();

        /**
         * Release the connection. Any further calls on the connection are not required to work.
         */
        public void release();

        /**
         * @return The URI associated with this connection.  The
         * URL represents the base of the service.  
         */
        public String getServiceUri();
    }

    /**
     * Provide a connection to the service.
     * <p>
     * The url should represent a connection base. A base is a URL that defines a namespace
     * for semantically related commands.
     * 
     * @param url
     *            The URL of the service
     * @return A connection
     * @throws URISyntaxException
     *             if <code>url</code> is an invalid URL.
     */
    public IRawRestClientConnection getConnection(URI url) throws URISyntaxException;
}
