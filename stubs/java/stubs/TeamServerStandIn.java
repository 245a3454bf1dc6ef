/*
 * STAND-IN: a small team server for the transport client's tests and example, not the real
 * server (which cannot be had). It listens on localhost only, with the JDK's HTTP server, hosts the
 * service implementations it is handed and dispatches each request to them, and answers the logins,
 * errors and routes the way the client code expects.
 */
package stubs;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.VersionMismatchException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.util.DateUtil;
import org.json.JSONObject;

public class TeamServerStandIn implements Closeable {

	/** How a caller must log in. */
	public enum Login {
		/** No login. */
		NONE,
		/** Container login: Basic challenge, then a session cookie. */
		BASIC,
		/** jauth challenge; tokens issued at jauth-issue-token after a container login. */
		TOKEN,
		/** jauth challenge, but the token service answers 501: the client falls back to form login. */
		TOKEN_UNAVAILABLE,
		/** Servlet form login: redirect to authenticated/identity, j_security_check. */
		FORM,
		/** 401 with the OAuth URL header; requests carrying an authorized oauth_token pass. */
		OAUTH,
		/** Bearer challenge issuing a token cookie; a request carrying an issued token passes. */
		BEARER
	}

	public static final String AUTH_MSG_HEADER = "X-com-ibm-team-repository-web-auth-msg";
	private static final String OAUTH_URL_HEADER = "X-jazz-web-oauth-url";
	private static final String VERSION_HEADER = "X-com-ibm-team-service-version";
	private static final ThreadLocal<HttpExchange> CURRENT = new ThreadLocal<HttpExchange>();

	private static TeamServerStandIn local;
	private static TeamServerStandIn localSecure;

	private final HttpServer server;
	private final ExecutorService executor;
	private final boolean secure;
	private final String contextPath;
	private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Boolean> oauthTokens = new ConcurrentHashMap<String, Boolean>();
	private final Set<String> forbidden = ConcurrentHashMap.newKeySet();
	private volatile Login login = Login.NONE;
	private volatile boolean available = true;
	private volatile String redirectTo;
	private volatile boolean oauthRedirect;
	private volatile NegotiateAcceptor negotiate;

	private static final class Service {
		final Class<?> serviceClass;
		final Object implementation;
		final String version;

		Service(Class<?> serviceClass, Object implementation, String version) {
			this.serviceClass = serviceClass;
			this.implementation = implementation;
			this.version = version;
		}
	}

	/**
	 * @param port the port, 0 for any free one
	 * @param contextPath e.g. "/jazz/"
	 * @param secure HTTPS with the stand-in's own certificate (CN=localhost)
	 * @param needClientAuth HTTPS asking for a client certificate signed into clients.p12
	 */
	public TeamServerStandIn(int port, String contextPath, boolean secure, boolean needClientAuth) throws Exception {
		this.secure = secure;
		this.contextPath = contextPath;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (secure) {
			HttpsServer https = HttpsServer.create(address, 0);
			final SSLContext context = SSLContext.getInstance("TLS");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore("server.p12"), "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore("clients.p12"));
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			https.setHttpsConfigurator(new HttpsConfigurator(context) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters ssl = context.getDefaultSSLParameters();
					ssl.setNeedClientAuth(needClientAuth);
					params.setSSLParameters(ssl);
				}
			});
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "team-server-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext(contextPath, this::handle);
		server.start();
	}

	/** A keystore shipped beside this class (password changeit). */
	public static KeyStore keyStore(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = TeamServerStandIn.class.getResourceAsStream(name)) {
			store.load(in, "changeit".toCharArray());
		}
		return store;
	}

	/** The stand-in that local:/ starts, on the server.port property's port. */
	public static synchronized TeamServerStandIn local(boolean secure) throws Exception {
		if (secure) {
			if (localSecure == null)
				localSecure = new TeamServerStandIn(Integer.parseInt(System.getProperty("server.port.secure", "9443")), "/jazz/secure/", true, false);
			return localSecure;
		}
		if (local == null)
			local = new TeamServerStandIn(Integer.parseInt(System.getProperty("server.port", "9080")), "/jazz/", false, false);
		return local;
	}

	public String getURL() {
		return (secure ? "https" : "http") + "://localhost:" + getPort() + contextPath;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Hosts a service implementation under service/<class name>. */
	public TeamServerStandIn addService(Class<?> serviceClass, Object implementation, String version) {
		services.put(serviceClass.getName(), new Service(serviceClass, implementation, version));
		return this;
	}

	/** Hosts a REST service: its requests go to the handler. */
	public TeamServerStandIn addRestService(Class<?> serviceClass, HttpHandler handler, String version) {
		return addService(serviceClass, handler, version);
	}

	public TeamServerStandIn addUser(String user, String password) {
		users.put(user, password);
		return this;
	}

	public TeamServerStandIn setLogin(Login login) {
		this.login = login;
		return this;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** Plain HTTP requests are redirected to this secure repository URL. */
	public void setRedirectTo(String secureUrl) {
		this.redirectTo = secureUrl;
	}

	public void setOAuthRedirect(boolean redirect) {
		this.oauthRedirect = redirect;
	}

	public void forbid(String user) {
		forbidden.add(user);
	}

	public void setNegotiate(NegotiateAcceptor acceptor) {
		this.negotiate = acceptor;
	}

	/** A header of the request being served on this thread (for service implementations). */
	public static String requestHeader(String name) {
		return CURRENT.get().getRequestHeaders().getFirst(name);
	}

	/** The logged-in user, or the client certificate's subject, of the request on this thread. */
	public static String caller() {
		return (String) CURRENT.get().getAttribute("user");
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		CURRENT.set(ex);
		try {
			String rel = ex.getRequestURI().getRawPath().substring(contextPath.length());
			if (redirectTo != null && !secure) {
				ex.getResponseHeaders().set("Location", redirectTo + rel);
				send(ex, 302, null, new byte[0]);
			} else if (rel.endsWith("j_security_check")) {
				formLogin(ex);
			} else if (rel.equals("authenticated/identity")) {
				String user = sessionUser(ex);
				if (user == null)
					ex.getResponseHeaders().set(AUTH_MSG_HEADER, "authrequired");
				send(ex, 200, "text/plain", bytes(user == null ? "login required" : user));
			} else if (rel.equals("jauth-issue-token")) {
				issueToken(ex);
			} else if (rel.equals("oauth-authorize")) {
				authorizeOAuth(ex);
			} else if (rel.equals("oauth-authorized")) {
				send(ex, 200, "text/plain", bytes("authorized"));
			} else {
				String user = login(ex);
				if (user == null)
					return;
				ex.setAttribute("user", user);
				if (!available) {
					send(ex, 503, "text/plain", bytes("starting up"));
				} else if (forbidden.contains(user)) {
					send(ex, 403, "text/plain", bytes("forbidden"));
				} else if (rel.equals("proxy")) {
					proxy(ex);
				} else if (rel.startsWith("service/")) {
					dispatch(ex, rel.substring("service/".length()));
				} else {
					send(ex, 404, "text/plain", bytes("not found"));
				}
			}
		} catch (Throwable t) {
			send(ex, 500, "text/plain", bytes(String.valueOf(t)));
		} finally {
			CURRENT.remove();
			ex.close();
		}
	}

	/* ---- logins ---- */

	private String login(HttpExchange ex) throws Exception {
		String session = sessionUser(ex);
		switch (login) {
		case BASIC:
			return session != null ? session : containerLogin(ex);
		case TOKEN: {
			String token = jauthToken(ex);
			String user = token == null ? null : tokens.get(token);
			if (user == null)
				challengeJAuth(ex);
			return user;
		}
		case TOKEN_UNAVAILABLE:
			if (session != null)
				return session;
			if (jauthToken(ex) != null)
				challengeJAuth(ex);
			else
				formRedirect(ex);
			return null;
		case FORM:
			if (session == null)
				formRedirect(ex);
			return session;
		case OAUTH: {
			String[] token = query(ex).get("oauth_token");
			if (token != null && Boolean.TRUE.equals(oauthTokens.get(token[0])))
				return "oauth";
			String fresh = UUID.randomUUID().toString();
			oauthTokens.put(fresh, false);
			ex.getResponseHeaders().set(OAUTH_URL_HEADER, getURL() + "oauth-authorize?oauth_token=" + fresh);
			send(ex, 401, "text/plain", bytes("OAuth authorization required"));
			return null;
		}
		case BEARER: {
			String token = cookie(ex, "jsa_token");
			if (token != null && tokens.containsKey(token))
				return tokens.get(token);
			String fresh = UUID.randomUUID().toString();
			tokens.put(fresh, "bearer");
			ex.getResponseHeaders().add("Set-Cookie", "jsa_token=" + fresh + "; Path=" + contextPath);
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"jsa\"");
			send(ex, 401, "text/plain", bytes("bearer token required"));
			return null;
		}
		default:
			if (negotiate != null)
				return negotiate.accept(ex);
			if (ex instanceof HttpsExchange) {
				try {
					Principal peer = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal();
					return peer.getName();
				} catch (javax.net.ssl.SSLPeerUnverifiedException e) {
					// no client certificate
				}
			}
			return "anonymous";
		}
	}

	/** Basic login against the users; a session cookie on success, else a Basic challenge. */
	private String containerLogin(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1).split(":", 2);
			if (pair.length == 2 && pair[1].equals(users.get(pair[0]))) {
				startSession(ex, pair[0]);
				return pair[0];
			}
		}
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"team\"");
		send(ex, 401, "text/plain", bytes("login required"));
		return null;
	}

	private void formRedirect(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Location", getURL() + "authenticated/identity");
		send(ex, 302, null, new byte[0]);
	}

	private void startSession(HttpExchange ex, String user) {
		String id = UUID.randomUUID().toString();
		sessions.put(id, user);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=" + contextPath);
	}

	private String sessionUser(HttpExchange ex) {
		String id = cookie(ex, "JSESSIONID");
		return id == null ? null : sessions.get(id);
	}

	private static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(name))
					return pair[1];
			}
		}
		return null;
	}

	private static String jauthToken(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "jauth ", 0, 6))
			return null;
		int at = auth.indexOf("user_token=");
		return at < 0 ? null : auth.substring(at + "user_token=".length()).trim();
	}

	private void challengeJAuth(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("WWW-Authenticate", "jauth realm=\"team\", token_uri=\"" + getURL() + "jauth-issue-token\"");
		send(ex, 401, "text/plain", bytes("token required"));
	}

	private void issueToken(HttpExchange ex) throws IOException {
		String user = sessionUser(ex);
		if (user == null && login != Login.TOKEN)
			formRedirect(ex);
		else if (user == null)
			user = containerLogin(ex);
		if (user == null)
			return;
		if (login != Login.TOKEN) {
			send(ex, 501, "text/plain", bytes("no token service"));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		send(ex, 200, "text/plain", bytes(token));
	}

	private void formLogin(HttpExchange ex) throws IOException {
		Map<String, String[]> form = LocationUtil.parseQueryParameters(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String user = form.containsKey("j_username") ? form.get("j_username")[0] : null;
		String password = form.containsKey("j_password") ? form.get("j_password")[0] : null;
		if (user == null || password == null || !password.equals(users.get(user))) {
			ex.getResponseHeaders().set(AUTH_MSG_HEADER, "authfailed");
			send(ex, 200, "text/plain", bytes("login failed"));
			return;
		}
		startSession(ex, user);
		ex.getResponseHeaders().set("Location", getURL() + "authenticated/identity");
		send(ex, 302, null, new byte[0]);
	}

	private void authorizeOAuth(HttpExchange ex) throws IOException {
		String[] token = query(ex).get("oauth_token");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (token == null || !oauthTokens.containsKey(token[0]) || !"POST".equals(ex.getRequestMethod()) || !body.contains("authorize=true")) {
			send(ex, 400, "text/plain", bytes("not authorized"));
			return;
		}
		oauthTokens.put(token[0], true);
		if (oauthRedirect) {
			ex.getResponseHeaders().set("Location", getURL() + "oauth-authorized");
			send(ex, 302, null, new byte[0]);
		} else {
			send(ex, 200, "text/plain", bytes("authorized"));
		}
	}

	/* ---- services ---- */

	private void dispatch(HttpExchange ex, String rest) throws Exception {
		int slash = rest.indexOf('/');
		String name = slash < 0 ? rest : rest.substring(0, slash);
		String sub = slash < 0 ? "" : rest.substring(slash + 1);
		Service service = services.get(name);
		if (service == null) {
			send(ex, 501, "text/plain", bytes("no service " + name));
			return;
		}
		Object impl = service.implementation;
		boolean fault = !(impl instanceof HttpHandler);
		String version = ex.getRequestHeaders().getFirst(VERSION_HEADER);
		if (version != null && service.version != null && !version.equals(service.version)) {
			sendError(ex, 400, new VersionMismatchException("Service " + name + " is at version " + service.version + ", the client at " + version, null, 400), fault);
			return;
		}
		try {
			if (impl instanceof HttpHandler) {
				((HttpHandler) impl).handle(ex);
			} else if (impl instanceof ITeamContentService) {
				content(ex, (ITeamContentService) impl, LocationUtil.decode(sub));
			} else if (impl instanceof ITeamModelledRestService) {
				modelledRest(ex, service, sub);
			} else {
				call(ex, service);
			}
		} catch (InvocationTargetException e) {
			sendError(ex, 500, e.getCause(), fault);
		} catch (ItemNotFoundException e) {
			sendError(ex, 404, e, fault);
		} catch (Exception e) {
			sendError(ex, 500, e, fault);
		}
	}

	private void call(HttpExchange ex, Service service) throws Exception {
		WebServicesMarshaller marshaller = marshaller();
		var request = marshaller.demarshalServiceRequest(ex.getRequestBody(), service.serviceClass.getClassLoader());
		Object[] args = request.getArguments();
		Method method = find(service.serviceClass, request.getMethodName(), args == null ? 0 : args.length);
		Object result;
		try {
			result = method.invoke(service.implementation, args);
		} catch (InvocationTargetException e) {
			// what the service method threw comes back as a fault in a 200 answer
			sendError(ex, 200, e.getCause(), true);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marshaller.marshalServiceResponse(method.getName(), result, out);
		sendXml(ex, 200, out.toByteArray());
	}

	private void content(HttpExchange ex, ITeamContentService impl, String uri) throws Exception {
		if ("PUT".equals(ex.getRequestMethod())) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String modified = ex.getRequestHeaders().getFirst("Last-Modified");
			impl.put(new TeamContent(uri).setInputStream(new ByteArrayInputStream(body)).setSize(body.length)
					.setContentType(ex.getRequestHeaders().getFirst("Content-Type"))
					.setLastModified(modified == null ? null : new Timestamp(DateUtil.parseDate(modified).getTime())));
			send(ex, 200, null, new byte[0]);
			return;
		}
		TeamContent content = impl.get(uri);
		byte[] body;
		try (InputStream in = content.getInputStream()) {
			body = in.readAllBytes();
		}
		ex.getResponseHeaders().set("Last-Modified", DateUtil.formatDate(new Date(content.getLastModified().getTime())));
		send(ex, 200, content.getContentType(), body);
	}

	/** getX, putX and postX methods: parameters from the query (GET, PUT) or the form body (POST). */
	private void modelledRest(HttpExchange ex, Service service, String sub) throws Exception {
		String verb = ex.getRequestMethod().toLowerCase();
		String methodName = verb + Character.toUpperCase(sub.charAt(0)) + sub.substring(1);
		Method method = find(service.serviceClass, methodName, -1);
		Map<String, String[]> params = "post".equals(verb)
				? LocationUtil.parseQueryParameters(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				: query(ex);
		Object[] args = new Object[method.getParameterCount()];
		if (args.length == 1) {
			Object wrapper = method.getParameterTypes()[0].getConstructor().newInstance();
			for (Field field : wrapper.getClass().getFields()) {
				String[] values = params.get(field.getName());
				if (values != null)
					field.set(wrapper, convert(field.getType(), values));
			}
			args[0] = wrapper;
		}
		Object result = method.invoke(service.implementation, args);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marshaller().marshalServiceResponse(method.getName(), result, out);
		sendXml(ex, 200, out.toByteArray());
	}

	private static Object convert(Class<?> type, String[] values) {
		if (type == String[].class)
			return values;
		String value = values[0];
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value);
		if (type == long.class || type == Long.class)
			return Long.valueOf(value);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value);
		return value;
	}

	private static Method find(Class<?> serviceClass, String name, int arity) throws NoSuchMethodException {
		for (Method method : serviceClass.getMethods()) {
			if (method.getName().equals(name) && (arity < 0 || method.getParameterCount() == arity))
				return method;
		}
		throw new NoSuchMethodException(serviceClass.getName() + "." + name);
	}

	/* ---- proxy route ---- */

	/** proxy?uri=target: forwards the request to a target on this machine and returns its answer. */
	private void proxy(HttpExchange ex) throws IOException {
		String[] target = query(ex).get("uri");
		URI uri = URI.create(target[0]);
		if (!InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
			send(ex, 403, "text/plain", bytes("only local targets"));
			return;
		}
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setRequestMethod(ex.getRequestMethod());
		for (String header : new String[] { "Accept", "Content-Type" }) {
			String value = ex.getRequestHeaders().getFirst(header);
			if (value != null)
				connection.setRequestProperty(header, value);
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body);
		}
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		byte[] answer = in == null ? new byte[0] : in.readAllBytes();
		ex.getResponseHeaders().set("X-Via-Jazz-Proxy", "true");
		send(ex, status, connection.getContentType(), answer);
	}

	/* ---- answers ---- */

	private static WebServicesMarshaller marshaller() {
		return (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
	}

	/** The exception as a fault (services the stand-in marshals for), else as a JSON error body (REST services). */
	private static void sendError(HttpExchange ex, int status, Throwable error, boolean fault) throws IOException {
		if (fault) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				marshaller().marshalFault(error, out);
			} catch (Exception e) {
				throw new IOException(e);
			}
			sendXml(ex, status, out.toByteArray());
		} else {
			JSONObject json = new JSONObject().put("errorClass", error.getClass().getName()).put("errorMessage", String.valueOf(error.getMessage()));
			send(ex, status, "application/json; charset=UTF-8", bytes(json.toString()));
		}
	}

	private static void sendXml(HttpExchange ex, int status, byte[] body) throws IOException {
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			body = zipped.toByteArray();
		}
		send(ex, status, "text/xml; charset=UTF-8", body);
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null)
			ex.getResponseHeaders().set("Content-Type", contentType);
		boolean empty = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String[]> query(HttpExchange ex) {
		return LocationUtil.parseQueryParameters(ex.getRequestURI().getRawQuery());
	}
}
