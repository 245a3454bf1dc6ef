package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;
import com.ibm.team.repository.common.transport.AbstractTeamService;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.ParameterWrapperHandler;
import com.ibm.team.repository.common.transport.ServiceMethodInvocationError;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.transport.internal.services.Response;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.OperationCanceledException;
import org.xmlsoap.schemas.soap.envelope.Envelope;
import org.xmlsoap.schemas.soap.envelope.Fault;

/**
 * This class wraps a RemoteTeamServer and implements fetch methods for different classes of service.
 */
public class RemoteTeamService extends AbstractTeamService {

    /**
     * Used only by validateURL, which logs problems with the repository URL as warnings instead of
     * failing.
     */
    private static final Log logger = LogFactory.getLog(RemoteTeamService.class.getName());

    /**
     * Sent as the "http.useragent" request header on the content GET, content PUT, modelled REST
     * and SOAP POST requests.
     */
    private static final String UserAgent = RemoteTeamService.class.getName();

    /**
     * Used as the credential charset of the SOAP POST, so authentication credentials are encoded
     * as UTF-8.
     */
    private final static String UTF8_CHARSET_NAME = "UTF-8";

    /**
     * System property read once, when the class loads, to decide whether SOAP POSTs ask the server
     * for gzip-compressed responses.
     */
    private static final String UseGzipProperty = "com.ibm.team.repository.common.services.UseGzip"; //$NON-NLS-1$

    /**
     * System property read on every content upload; it gives the size limit below which upload
     * bodies are cached so they can be resent on retry.
     */
    private static final String ContentUploadCachingMaximum = "com.ibm.team.repository.transport.client.contentUploadCacheMaximum"; //$NON-NLS-1$

    /**
     * An absent property counts as "true". Boolean.valueOf accepts only "true" in any letter case,
     * so a value such as "yes" or "1" turns gzip off.
     */
    private static boolean getUseGzip(String property) {
        String value = System.getProperty(property, "true"); //$NON-NLS-1$
        return Boolean.valueOf(value).booleanValue();
    }

    /**
     * Fixed at class initialisation, so setting the system property later has no effect on this
     * JVM.
     */
    private static final boolean UseGzip = getUseGzip(UseGzipProperty);

    /**
     * Handles for Object's equals, hashCode and toString. A proxy passes these same Method objects
     * to its handler, which lets invoke answer them locally instead of sending them to the server.
     */
    private static Method objectEquals;
    private static Method objectHashCode;
    private static Method objectToString;

    static {
        initialize();
    }

    /**
     * Object always declares these three methods, so the RuntimeException only satisfies the
     * checked NoSuchMethodException.
     */
    private static void initialize() {
        try {
            objectEquals = Object.class.getMethod("equals", new Class[] { Object.class }); //$NON-NLS-1$
            objectHashCode = Object.class.getMethod("hashCode", new Class[0]); //$NON-NLS-1$
            objectToString = Object.class.getMethod("toString", new Class[0]); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Supplies the repository path, HttpClient, user id and OAuth handler for every request this
     * service makes.
     */
    private final RemoteTeamServer remoteTeamServer;

    /**
     * The proxy given to callers through getImplementation; it implements only the service
     * interface.
     */
    private final Object implementation;

    private final InvocationHandler invocationHandler;

    private final String serviceClassName;

    /**
     * Computed once from the proxy's interfaces. invoke tests this flag before
     * isModelledRestService, so a content service never takes the REST path.
     */
    private final boolean isContentService;

    private final boolean isModelledRestService;

    /**
     * Sent as Accept-Charset, and also used to encode the form body of modelled REST POSTs into
     * bytes.
     */
    private final String charsetEncoding = HttpUtil.CharsetEncoding.UTF8.toString();

    /**
     * Static and volatile, so all instances share it. It holds only the most recently validated
     * URL, letting repeated construction against the same repository skip the parse.
     */
    private static volatile String lastCheckedUrlString = null;

    /**
     * The superclass constructor must run first, because building the proxy needs
     * getServiceClassLoader and getServiceClass. validateURL only logs warnings and does not stop
     * construction.
     */
    public RemoteTeamService(RemoteTeamServer server, Class<?> serviceClass, ClassLoader serviceClassLoader, String version, List<ComponentConfiguration> componentConfigurations) {
        super(serviceClass, serviceClassLoader, version, componentConfigurations);

        this.remoteTeamServer = server;
        this.invocationHandler = new ServiceInvocationHandler(this);
        this.implementation = Proxy.newProxyInstance(this.getServiceClassLoader(), new Class[] { this.getServiceClass() }, invocationHandler);
        this.isContentService = implementation instanceof ITeamContentService;
        this.isModelledRestService = implementation instanceof ITeamModelledRestService;
        this.serviceClassName = getServiceClass().getName();
        validateURL(server.getRepositoryURL());
    }

    public Object getImplementation() {
        return implementation;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Guards every dispatch path, since each one builds its URL and client from the server.
        if (remoteTeamServer == null) {
            throw new IllegalStateException("ITeamServer is disposed");
        }
        // The Object methods are checked first so that equals, hashCode and toString on the proxy
        // never become remote calls.
        if (method.equals(objectEquals)) {
            return handleEquals(args[0]);
        }
        if (method.equals(objectHashCode)) {
            return handleHashCode();
        }
        if (method.equals(objectToString)) {
            return handleToString();
        }

        // Content services are matched by method name only. get must take a String URI and put a
        // TeamContent as their first argument, because args[0] is cast directly.
        if (isContentService) {
            if (method.getName().equals("get")) {
                return invokeContentGet((String) args[0]);
            }
            if (method.getName().equals("put")) {
                invokeContentPut((TeamContent) args[0]);
                return null; // no return
            }
            throw new RuntimeException(NLS.bind("Method \"{0}\" is not supported because content services only support get and put.", method.getName()));
        }

        else if (isModelledRestService) {
            // Modelled REST methods take zero or one argument. With no arguments the wrapper is
            // null and only the parameter type drives the query string.
            Object arg = (args == null) ? null : args[0];
            return invokeModelledRestService(method, arg);
        }

        // finds a proper method
        Method testMethod = this.getMethod(method.getName());
        // The inherited lookup is by name, so an unknown name fails here before any request is
        // sent.
        if (testMethod == null) {
            throw new RuntimeException(NLS.bind("Method \"{0}\" is not supported because it was not found.", method.getName()));
        }
        // Method.toString includes the return type, declaring class and parameter types, so an
        // overload that merely shares the name is rejected.
        if (!method.toString().equals(testMethod.toString())) {
            throw new RuntimeException(NLS.bind("Method is not supported: {0}", method.getName()));
        }

        return executeMethod(method, args);
    }

    private String getURL() {
        String repoPath = remoteTeamServer.getRepositoryPath();
        return repoPath + "service/" + serviceClassName;
    }

    /**
     * Derives the HTTP verb and resource from the method name. For example, getFooBar becomes GET
     * <service URL>/fooBar with a query string, and postItems becomes POST <service URL>/items
     * with a form body. The reply is still a SOAP envelope, which is handled the same way as in
     * executeMethod except that the response method name is not checked.
     */
    private Object invokeModelledRestService(Method method, Object argument) throws Throwable {
        if (argument != null && !(argument instanceof IParameterWrapper)) {
            throw new RuntimeException("parameter to method should be an instance of IParameterWrapper"); //$NON-NLS-1$
        }

        String methodName = method.getName();
        HttpMethod httpMethod = null;
        boolean isPost = false;

        if (methodName.startsWith("get")) { //$NON-NLS-1$
            methodName = lowerFirst(methodName.substring(3));
            httpMethod = new GetMethod(getURL() + "/" + methodName); //$NON-NLS-1$
        } else if (methodName.startsWith("put")) { //$NON-NLS-1$
            methodName = lowerFirst(methodName.substring(3));
            httpMethod = new PutMethod(getURL() + "/" + methodName); //$NON-NLS-1$
        } else if (methodName.startsWith("post")) { //$NON-NLS-1$
            methodName = lowerFirst(methodName.substring(4));
            httpMethod = new PostMethod(getURL() + "/" + methodName); //$NON-NLS-1$
            isPost = true;
        } else {
            throw new RuntimeException("method should start with 'get', 'put' or 'post'"); //$NON-NLS-1$
        }

        // Asks for an XML reply in the chosen charset and language, and tags the request with the
        // user and the service version.
        httpMethod.setRequestHeader("http.useragent", UserAgent); //$NON-NLS-1$
        httpMethod.setRequestHeader("Accept", HttpUtil.MediaType.XML.toString()); //$NON-NLS-1$
        httpMethod.setRequestHeader("Accept-Charset", this.charsetEncoding); //$NON-NLS-1$
        ClientHttpUtil.setAcceptLanguageHeader(httpMethod);
        addUseridHeader(httpMethod);
        addServiceVersionHeader(httpMethod, this.serviceClassName);

        // Taken from the declared signature so that createQueryString can work from the type even
        // when the argument is null.
        Class<?> parameterType = method.getParameterTypes().length > 0 ? method.getParameterTypes()[0] : null;

        String queryString = ParameterWrapperHandler.createQueryString(parameterType, (IParameterWrapper) argument, isPost);

        // GET and PUT carry the parameters in the URL query. POST sends the same string as an
        // application/x-www-form-urlencoded body instead.
        if (!isPost) {
            httpMethod.setQueryString(queryString);
        } else {
            ByteArrayRequestEntity requestEntity = new ByteArrayRequestEntity(queryString.getBytes(this.charsetEncoding), HttpUtil.MediaType.FORM_URLENCODED.toString());

            ((PostMethod) httpMethod).setRequestEntity(requestEntity);
        }

        Throwable throwable = null;

        try {
            // Any failure is captured rather than thrown at once, so the connection can be
            // released and the exception reshaped first.
            executeCancelableHttpMethod(remoteTeamServer.getHttpClient(), httpMethod, true, true);
        } catch (Throwable e) {
            if (e instanceof TeamServiceException) {
                // A server-side exception arrives wrapped in a TeamServiceException flagged
                // isFromServer. Unwrapping it gives the caller the original exception, which can
                // then match a declared exception type.
                if (((TeamServiceException) e).getCause() != null && ((TeamServiceException) e).isFromServer()) {
                    // This exception was thrown when the server received an exception,
                    // so set the throwable to the exception that was there.
                    throwable = e.getCause();
                } else {
                    throwable = e;
                }
            } else {
                throwable = e;
            }
        }

        if (throwable != null) {
            // No body will be read after a failed request, so the connection is released before
            // throwing.
            httpMethod.releaseConnection();
            throw getAppropriateException(throwable, method.getExceptionTypes());
        }

        // Fetched for every call from MarshalFactory's shared instance; it is not held by this
        // object.
        WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

        Response serviceResponse = null;

        try {
            // Demarshall the result envelope.
            InputStream responseStream = httpMethod.getResponseBodyAsStream();
            Envelope envelope = (Envelope) webServicesMarshaller.demarshalInputStreamToObject(responseStream);

            // A null envelope is treated as a discarded response; thrownAwayResult supplies a
            // value suited to the declared return type.
            if (envelope == null) {
                // Thrown-away response
                return thrownAwayResult(method.getReturnType());
            }

            serviceResponse = envelope.getBody().getResponse();

            // Check for fault and get exception if any.
            Fault fault = envelope.getBody().getFault();

            // If non-null, construct proper fault exception and throw it.
            if (fault != null) {
                // A fault takes precedence over any response body in the same envelope.
                throwable = constructExceptionFromFault(fault);
            } else if (serviceResponse == null) {
                // No valid response received.
                throwable = new TeamServiceException("no SOAP response received"); //$NON-NLS-1$
            }
        } catch (Throwable e) {
            throwable = e;
        } finally {
            // Runs after the envelope has been fully demarshalled, on both the success and the
            // failure path.
            httpMethod.releaseConnection();
        }

        if (throwable != null) {
            throw getAppropriateException(throwable, method.getExceptionTypes());
        }

        // Safe after release because the value is built from the Response object already read into
        // memory.
        return webServicesMarshaller.getResponseReturnValue(serviceResponse, method.getReturnType());
    }

    /**
     * Passes handle404 false, so a 404 status comes back here and becomes an ItemNotFoundException
     * through throwNotFoundException. Content-Type and Last-Modified headers are required. On
     * success the connection stays open, because the returned TeamContent reads the body through
     * its stream.
     */
    private TeamContent invokeContentGet(String uri) throws IOException, TeamRepositoryException {
        GetMethod method = new GetMethod(getURL() + "/" + uri);
        method.setRequestHeader("http.useragent", UserAgent); //$NON-NLS-1$
        method.setRequestHeader("Accept-Charset", this.charsetEncoding); //$NON-NLS-1$
        ClientHttpUtil.setAcceptLanguageHeader(method);
        addUseridHeader(method);
        addServiceVersionHeader(method, this.serviceClassName);
        boolean releaseConnection = true;
        try {
            int status = executeCancelableHttpMethod(remoteTeamServer.getHttpClient(), method, false, true);

            if (status == HttpStatus.SC_NOT_FOUND) {
                throwNotFoundException(method);
            }

            // TeamContent stores the size as an int, so longer bodies are refused. An unknown
            // length of -1 passes this check and becomes the size.
            if (method.getResponseContentLength() > Integer.MAX_VALUE) {
                throw new IOException(NLS.bind(Messages.getServerString("RemoteTeamService.ExceedsMaximumLength"), //$NON-NLS-1$
                        method.getResponseContentLength()));
            }

            Header header = method.getResponseHeader("Content-Type"); //$NON-NLS-1$
            if (header == null) {
                throw new IOException(NLS.bind(Messages.getServerString("RemoteTeamService.MissingHeader"), "Content-Type")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String contentType = header.getValue();

            header = method.getResponseHeader("Last-Modified"); //$NON-NLS-1$
            if (header == null) {
                throw new IOException(NLS.bind(Messages.getServerString("RemoteTeamService.MissingHeader"), "Last-Modified")); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // parse date
            Timestamp lastModified = null;
            try {
                // DateUtil.parseDate accepts the standard HTTP date formats; any other value is
                // reported as an unparseable Last-Modified header.
                lastModified = new Timestamp((DateUtil.parseDate(header.getValue())).getTime());
            } catch (DateParseException e) {
                IOException exception = new IOException(NLS.bind(Messages.getServerString("RemoteTeamService.UnparseableHeader"), "Last-Modified")); //$NON-NLS-1$ //$NON-NLS-2$
                exception.initCause(e);
                throw exception;
            }

            // The wrapper is handed the method itself rather than its body, so the stream it
            // returns stays tied to this connection.
            InputStream in = new ReleasingAndAbortingInputStream(method);
            TeamContent result = new TeamContent(uri).setInputStream(in).setSize((int) method.getResponseContentLength()).setContentType(contentType).setLastModified(lastModified);
            // Cleared only after the result is fully built, so any exception above still releases
            // the connection in the finally block.
            releaseConnection = false;
            return result;
        } catch (IOException e) {
            // If there is any problem getting the TeamContent, then the stream may
            // or may not have been obtained.
            throw e;
        } finally {
            if (releaseConnection) {
                method.releaseConnection();
            }
        }
    }

    /**
     * Always throws. A 404 body may hold a SOAP fault with the server's real exception. An
     * unreadable body, or one without a fault, gives a plain ItemNotFoundException for the request
     * path. A decoded ItemNotFoundException is rethrown as is, and any other decoded exception
     * becomes the cause of a new ItemNotFoundException.
     */
    private void throwNotFoundException(GetMethod method) throws IOException, ItemNotFoundException {
        WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
        InputStream responseStream = method.getResponseBodyAsStream();

        Envelope envelope = null;

        try {
            // A MarshallingException is swallowed so that a malformed 404 body still yields
            // ItemNotFoundException. An IOException while reading still propagates.
            envelope = (Envelope) webServicesMarshaller.demarshalInputStreamToObject(responseStream);
        } catch (MarshallingException e) {
            //If we have trouble parsing, we will throw a ItemNotFoundException
        }

        if (envelope == null) {
            throw new ItemNotFoundException(method.getPath());
        }

        Throwable throwable = null;

        // Check for fault and get exception if any.
        Fault fault = envelope.getBody().getFault();

        // If non-null, construct proper fault exception and throw it.
        if (fault != null) {
            throwable = constructExceptionFromFault(fault);
        }

        if (throwable == null) {
            throw new ItemNotFoundException(method.getPath());
        }

        if (throwable instanceof ItemNotFoundException) {
            throw (ItemNotFoundException) throwable;
        }

        // We have a non-ItemNotFound exception contained within our response,
        // so we wrap it in an ItemNotFoundException.
        throw new ItemNotFoundException(method.getPath(), throwable);
    }

    private int getCachedContentUploadSize() {
        // Integer.getInteger returns the 1000000 default when the property is unset or not a valid
        // integer. It is read on every call, so it can change at runtime.
        return Integer.getInteger(ContentUploadCachingMaximum, 1000000);
    }

    /**
     * Uploads the content stream with PUT to <service URL>/<content URI>. Small bodies of known
     * size are cached so a retry can resend them. Other bodies are buffered, and a retry is
     * allowed only while the buffered entity can still repeat. The connection is always released
     * afterwards.
     */
    private void invokeContentPut(TeamContent teamContent) throws IOException, TeamRepositoryException {
        PutMethod method = new PutMethod(getURL() + "/" + teamContent.getURI());
        addUseridHeader(method);
        addServiceVersionHeader(method, this.serviceClassName);
        method.setRequestHeader("http.useragent", UserAgent); //$NON-NLS-1$
        ClientHttpUtil.setAcceptLanguageHeader(method);

        RequestEntity requestEntity;
        int contentSize = teamContent.getSize();
        // For example, size 500000 takes the caching path, while size 0, an unknown negative size,
        // or any size of at least 1000000 takes the buffered path.
        if (contentSize > 0 && contentSize < getCachedContentUploadSize()) {
            requestEntity = new CachingRetryableRequestEntity(teamContent.getInputStream(), contentSize, teamContent.getContentType(), method);
        } else {
            final BufferedRequestEntity finalEntity = new BufferedRequestEntity(new BufferedInputStream(teamContent.getInputStream(), 16384), contentSize, teamContent.getContentType(), 16384, method);
            requestEntity = finalEntity;
            // This key is the method's retry-handler parameter. The default handler judges the
            // exception type and the execution count. The override also requires canRepeat, so a
            // body whose stream has already moved past the buffer is not resent incomplete.
            method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler() { //$NON-NLS-1$
                @Override
                public boolean retryMethod(HttpMethod method, IOException exception, int executionCount) {
                    if (super.retryMethod(method, exception, executionCount) && finalEntity.canRepeat()) {
                        return true;
                    }
                    return false;
                }
            });
        }
        method.setRequestEntity(requestEntity);

        // The content's modification time is sent in HTTP date format as a request header.
        String lastModified = DateUtil.formatDate(teamContent.getLastModified());
        method.addRequestHeader("Last-Modified", lastModified);
        try {
            // Unlike the other paths, wrapIOException is false here, and the catch simply rethrows
            // an IOException as declared by this method.
            executeCancelableHttpMethod(remoteTeamServer.getHttpClient(), method, true, false);
        } catch (IOException e) {
            throw e;
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Performs a SOAP call. The method name, declaring interface, parameter types and arguments
     * are marshalled into XML and POSTed to the service URL. The reply is accepted only if it has
     * no fault and names the same method that was called. Every failure, including marshalling
     * errors, goes through getAppropriateException.
     */
    private Object executeMethod(Method method, Object[] parameters) throws Throwable {

        String methodName = method.getName();
        String interfaceName = method.getDeclaringClass().getName();
        @SuppressWarnings("rawtypes")
        Class[] parameterTypes = method.getParameterTypes();

        WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        Throwable throwable = null;

        Response serviceResponse = null;

        try {
            webServicesMarshaller.marshalServiceRequest(methodName, interfaceName, parameterTypes, parameters, 0, byteArrayOutputStream);
            Envelope envelope = invokePost(webServicesMarshaller, byteArrayOutputStream, interfaceName);

            if (envelope == null) {
                // Thrown-away response
                return thrownAwayResult(method.getReturnType());
            }

            serviceResponse = envelope.getBody().getResponse();

            // Check for fault and get exception if any.
            Fault fault = envelope.getBody().getFault();

            // If non-null, construct proper fault exception and throw it.
            if (fault != null) {
                throwable = constructExceptionFromFault(fault);
            } else if (serviceResponse == null) {
                // No valid response received.
                throwable = new TeamServiceException(Messages.getServerString("RemoteTeamService.NoResponse")); //$NON-NLS-1$
            } else if (!serviceResponse.getMethod().equals(methodName)) {
                // Got the wrong response type.
                throwable = new TeamServiceException(NLS.bind(Messages.getServerString("RemoteTeamService.UnexpectedResponse"), methodName, serviceResponse.getMethod())); //$NON-NLS-1$
            }
        } catch (Throwable e) {
            throwable = e;
        }

        if (throwable != null) {
            throw getAppropriateException(throwable, method.getExceptionTypes());
        }
        return webServicesMarshaller.getResponseReturnValue(serviceResponse, method.getReturnType());
    }

    /**
     * Sends the already-marshalled request bytes as an XML POST to the bare service URL. The
     * envelope is demarshalled inside the try, so the body is fully read before the finally block
     * releases the connection.
     */
    private Envelope invokePost(WebServicesMarshaller webServicesMarshaller, ByteArrayOutputStream byteArrayOutputStream, String interfaceName) throws Throwable {
        RequestEntity requestEntity = new ByteArrayRequestEntity(byteArrayOutputStream.toByteArray(), HttpUtil.MediaType.XML.toString());

        PostMethod postMethod = new PostMethod(getURL());
        postMethod.getParams().setCredentialCharset(UTF8_CHARSET_NAME);

        postMethod.setRequestHeader("http.useragent", UserAgent); //$NON-NLS-1$
        ClientHttpUtil.setAcceptLanguageHeader(postMethod);
        // Accept and Accept-Charset are set only when no earlier step has already supplied them.
        if (postMethod.getRequestHeader("Accept") == null) { //$NON-NLS-1$
            postMethod.setRequestHeader("Accept", HttpUtil.MediaType.XML.toString()); //$NON-NLS-1$
        }
        if (postMethod.getRequestHeader("Accept-Charset") == null) { //$NON-NLS-1$
            postMethod.setRequestHeader("Accept-Charset", this.charsetEncoding); //$NON-NLS-1$
        }
        addUseridHeader(postMethod);
        // The marshaller version header is added only on this SOAP path.
        addMarshallingHeader(postMethod);
        addServiceVersionHeader(postMethod, interfaceName);

        // Only the request is affected. demarshallEnvelope decompresses based on the server's
        // Content-Encoding header, not on this flag.
        if (UseGzip) {
            postMethod.setRequestHeader("Accept-Encoding", "gzip");
        }

        postMethod.setRequestEntity(requestEntity);
        try {
            executeCancelableHttpMethod(remoteTeamServer.getHttpClient(), postMethod, true, true);
            return demarshallEnvelope(webServicesMarshaller, postMethod);
        } finally {
            postMethod.releaseConnection();
        }
    }

    /**
     * Brackets the request with TeamServiceCallContextImpl setUp and tearDown, and tears down in
     * finally even if the request throws. An AuthenticationException is treated as status 401 and
     * passed to the OAuth handler. If the status is still 401, the original authentication
     * exception is thrown after teardown. Any exception from OAuth handling becomes a
     * TeamServiceException that keeps its status code, or -1 when none is known.
     */
    private int executeCancelableHttpMethod(HttpClient httpClient, HttpMethod method, boolean handle404, boolean wrapIOException) throws IOException, TeamServiceException {
        // This default is overwritten on every path that returns normally, by either the request
        // or the OAuth handler.
        int status = HttpStatus.SC_INTERNAL_SERVER_ERROR;

        AuthenticationException authEx = null;

        TeamServiceCallContextImpl.setUpCall(method);
        try {
            status = ClientHttpUtil.executeHttpMethod(remoteTeamServer, this, method, handle404, wrapIOException);
        } catch (AuthenticationException e) {
            status = HttpStatus.SC_UNAUTHORIZED;
            try {
                status = OAuthUtil.handleOAuthChallenge(status, this.remoteTeamServer, method, this.remoteTeamServer.getOAuthHandler());
                if (status == HttpStatus.SC_UNAUTHORIZED) {
                    authEx = e;
                }
            } catch (Exception ex) {
                int statusCode = -1;
                if (ex instanceof TeamServiceException) {
                    statusCode = ((TeamServiceException) ex).getStatusCode();
                }
                throw new TeamServiceException(ex.getMessage(), ex, statusCode);
            }
        } finally {
            TeamServiceCallContextImpl.tearDownCall();
        }

        /*
         * If there was an authentication exception and we couldn't deal with the
         * oauth challenge, then throw the authentication exception.
         */
        if (status == HttpStatus.SC_UNAUTHORIZED && authEx != null) {
            throw authEx;
        }

        return status;
    }

    /**
     * The body is treated as gzip if any Content-Encoding header equals "gzip" ignoring case. For
     * example, "GZIP" matches but "gzip, deflate" does not.
     */
    private Envelope demarshallEnvelope(WebServicesMarshaller webServicesMarshaller, HttpMethod postMethod) throws IOException, MarshallingException {
        Header[] headers = postMethod.getResponseHeaders("Content-Encoding"); //$NON-NLS-1$
        // Normalised to an empty array so the loop needs no null check.
        if (headers == null)
            headers = new Header[0];

        boolean gzipped = false;
        for (int i = 0; i < headers.length; i++)
            if (headers[i].getValue().equalsIgnoreCase("gzip")) {
                gzipped = true;
            }

        InputStream responseStream = postMethod.getResponseBodyAsStream();
        if (gzipped)
            responseStream = new GZIPInputStream(responseStream, 8192);

        return (Envelope) webServicesMarshaller.demarshalInputStreamToObject(responseStream);
    }

    /**
     * Constructs an exception from the passed in fault.
     * 
     * @param fault
     * @return the throwable for the fault
     */
    private Throwable constructExceptionFromFault(Fault fault) {
        // Passes the service's class loader so that exception classes named in the fault are
        // resolved through it.
        return MarshallerUtil.decodeFault(fault, getServiceClassLoader());
    }

    /**
     * Returns the most appropriate exception for throwing.
     * 
     * @param exception
     * @param declaredExceptionTypes
     * @return the appropriate exception
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Throwable getAppropriateException(Throwable exception, Class<?>[] declaredExceptionTypes) {
        Class<?> exceptionClass = exception.getClass();

        if (declaredExceptionTypes == null) {
            declaredExceptionTypes = new Class[0];
        }

        // if exception is an OperationCanceledException or subclass, return it directly
        if (OperationCanceledException.class.isAssignableFrom(exceptionClass)) {
            return exception;
        }

        // If exception is a connection exception, return it directly.
        if (ConnectionException.class.isAssignableFrom(exceptionClass)) {
            return exception;
        }

        // If exception is an illegal argument exception, return it directly.
        if (IllegalArgumentException.class.isAssignableFrom(exceptionClass)) {
            return exception;
        }
        // If exception is a Java error or subclass, wrap it up and throw it.
        if (Error.class.isAssignableFrom(exceptionClass)) {
            return new ServiceMethodInvocationError(exception);
        }

        // If exception is a runtime exception wrap it up and throw it.
        if (RuntimeException.class.isAssignableFrom(exceptionClass)) {
            return new ServiceMethodInvocationError(exception);
        }

        // If exception is of a declared type, throw it as-is.
        for (int i = 0; i < declaredExceptionTypes.length; ++i) {
            if (declaredExceptionTypes[i].isAssignableFrom(exceptionClass)) {
                return exception;
            }
        }

        // If no exceptions are declared, wrap in a RuntimeException and
        // throw.
        if (declaredExceptionTypes.length == 0) {
            // A TeamServiceException is reported with the communication-error message, and any
            // other exception with the undeclared-exception message.
            String rteMessage = (exception instanceof TeamServiceException) ? Messages.getServerString("RemoteTeamService.CommError") : Messages.getServerString("RemoteTeamService.UndeclaredException"); //$NON-NLS-1$ //$NON-NLS-2$
            return rte(rteMessage, exception);
        }

        // Load the first declared exception, create it, and throw it.
        exceptionClass = declaredExceptionTypes[0];
        Constructor exceptionConstructor = null;
        Object[] exceptionArgs = null;

        try {
            exceptionConstructor = exceptionClass.getConstructor(new Class[] { String.class, Throwable.class });
            exceptionArgs = new Object[] { exception.getMessage(), exception };
        } catch (NoSuchMethodException ok) {
        }

        if (exceptionConstructor == null) {
            try {
                exceptionConstructor = exceptionClass.getConstructor(new Class[] { Throwable.class });
                exceptionArgs = new Object[] { exception };
            } catch (NoSuchMethodException ok) {
            }
        }

        if (exceptionConstructor == null) {
            try {
                exceptionConstructor = exceptionClass.getConstructor(new Class[] { String.class });
                exceptionArgs = new Object[] { exception.getMessage() };
            } catch (NoSuchMethodException ok) {
            }
        }

        if (exceptionConstructor == null) {
            try {
                exceptionConstructor = exceptionClass.getConstructor(new Class[0]);
                exceptionArgs = new Object[0];
            } catch (NoSuchMethodException ok) {
            }
        }

        if (exceptionConstructor == null) {
            return rte(NLS.bind(Messages.getServerString("RemoteTeamService.MissingConstructor"), exceptionClass.getName()), exception); //$NON-NLS-1$
        }

        Throwable throwable = null;

        try {
            return (Throwable) exceptionConstructor.newInstance(exceptionArgs);
        } catch (IllegalArgumentException e) {
            throwable = e;
        } catch (InstantiationException e) {
            throwable = e;
        } catch (IllegalAccessException e) {
            throwable = e;
        } catch (InvocationTargetException e) {
            throwable = e;
        }
        // Reached only when the reflective construction itself failed. The original exception goes
        // into the message, and the reflective failure becomes the cause.
        return rte(NLS.bind(Messages.getServerString("RemoteTeamService.ExceptionError"), exception), throwable); //$NON-NLS-1$
    }

    /**
     * Adds the marshaller version header.
     * 
     * @param method
     */
    private void addMarshallingHeader(HttpMethod method) {
        method.addRequestHeader("X-com-ibm-team-marshaller-version", "0.2"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The user id is read from the server on every request, so a change on the server object
     * affects the next call.
     */
    private void addUseridHeader(HttpMethod method) {
        String userid = remoteTeamServer.getUserid();
        ClientHttpUtil.addUseridHeader(userid, method);
    }

    private void addServiceVersionHeader(HttpMethod method, String serviceName) {
        String version = getVersion();
        // The header is omitted when the service version is null or empty.
        if (version != null && !version.equals("")) {
            method.addRequestHeader("X-com-ibm-team-service-version", version); //$NON-NLS-1$
        }
    }

    /**
     * This method is for convenience.
     * 
     * @param message
     * @param throwable
     * @return a new RuntimeException with the message and the throwable.
     */
    private RuntimeException rte(String message, Throwable throwable) {
        return new RuntimeException(message, throwable);
    }

    /**
     * Uses the English locale so the result does not depend on the default locale. For example,
     * "FooBar" becomes "fooBar" and "ID" becomes "iD". The string must not be empty.
     */
    private String lowerFirst(String string) {
        return new StringBuilder(string.substring(0, 1).toLowerCase(Locale.ENGLISH)).append(string.substring(1)).toString();
    }

    private Object handleEquals(Object argument) {
        // Compares the argument with this RemoteTeamService instance by identity.
        return (this == argument) ? Boolean.TRUE : Boolean.FALSE;
    }

    private Object handleHashCode() {
        // The proxy's hash code is this service object's identity-based hash.
        return Integer.valueOf(this.hashCode());
    }

    private Object handleToString() {
        // The proxy's text uses the RemoteTeamService class name, whereas toString below uses the
        // service interface name; both append the service URL.
        return String.format("%s{%s}", this.getClass().getName(), getURL()); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return String.format("%s{%s}", getServiceClass().getName(), getURL()); //$NON-NLS-1$
    }

    private static void validateURL(String urlString) {

        // Check to see if we just had this same string, so the same
        // string is not checked over and over.
        if (urlString.equals(lastCheckedUrlString)) {
            return;
        }

        // Store this string so we do not try it again
        lastCheckedUrlString = urlString;

        URL urlObject = null;
        // Check to see if we can actually parse this
        try {
            urlObject = new URL(urlString);
        } catch (MalformedURLException e) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.UnparseableUri"), urlString);
            logger.warn(msg, e);
            return;
        }

        String protocol = urlObject.getProtocol();
        String host = urlObject.getHost();
        int port = urlObject.getPort();

        if (protocol == null || protocol.length() == 0) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.MissingProtocol"), urlString);
            // The Throwable is never thrown; it only gives the log entry a stack trace showing
            // where the service was created.
            Throwable t = new Throwable(msg);
            logger.warn(msg, t);
        }

        if (host == null || host.length() == 0) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.MissingHost"), urlString);
            Throwable t = new Throwable(msg);
            logger.warn(msg, t);
        }

        // If we have a port, we should be fine
        if (port != -1) {
            return;
        }

        // If we have no port, we better have a default port
        // For example, http had no port, but use port 80
        int defaultPort = urlObject.getDefaultPort();

        if (defaultPort == -1) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.MissingPort"), urlString);
            Throwable t = new Throwable(msg);
            logger.warn(msg, t);
        }
    }
}
