package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.internal.marshal.impl.ItemMarshaller;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubs.TeamServerStandIn;
import stubs.TeamServerStandIn.Login;

/** REST service client, raw REST client through the repository proxy, trusting OAuth handler. */
public class RestClientTest {

	public interface INotes extends ITeamRestService {
	}

	public static class Note implements IItem {
		String title;
		int size;
	}

	/** Answers from what was sent: echo/..., item, missing (404), fail (an exception). */
	static class Notes implements HttpHandler {
		/**
		 * The echo branch writes back the method, the path, the decoded query and the version
		 * header, then the request body. Missing values print as null, so the tests can compare
		 * exactly what the client sent.
		 */
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			if (path.endsWith("/missing")) {
				// A length of -1 tells the JDK server that no body follows. The client is expected
				// to turn this 404 into an ItemNotFoundException.
				ex.sendResponseHeaders(404, -1);
				return;
			} else if (path.endsWith("/fail")) {
				throw new IllegalArgumentException("bad note");
			} else if (path.endsWith("/item")) {
				Note note = new Note();
				note.title = "first";
				note.size = 3;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					// The Note is marshalled with ItemMarshaller so that the connection's
					// unmarshall can rebuild it in restServiceClientUnmarshallsItem.
					new ItemMarshaller().marshalObjectToOutputStream(note, out);
				} catch (Exception e) {
					throw new IOException(e);
				}
				body = out.toByteArray();
			} else {
				body = (ex.getRequestMethod() + " " + path + " " + ex.getRequestURI().getQuery() + " v="
						+ ex.getRequestHeaders().getFirst("X-com-ibm-team-service-version") + " body="
						+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
			// HEAD gets headers only. Declaring body.length without writing the body would leave
			// the exchange incomplete, so -1 is sent instead.
			ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
			if (!"HEAD".equals(ex.getRequestMethod()))
				ex.getResponseBody().write(body);
		}
	}

	/**
	 * Every echoed path starts with this prefix: the context path, service/, and the interface's
	 * full class name.
	 */
	private static final String NOTES = "/jazz/service/" + INotes.class.getName() + "/";
	private static TeamServerStandIn stand;
	private static TeamServerStandIn other;
	private static RemoteTeamServer server;

	@BeforeClass
	public static void start() throws Exception {
		stand = new TeamServerStandIn(0, "/jazz/", false, false).addRestService(INotes.class, new Notes(), "2.0")
				.addService(ServiceCallTest.ICalculator.class, new ServiceCallTest.Calculator(), null);
		other = new TeamServerStandIn(0, "/jazz/", false, false).addRestService(INotes.class, new Notes(), null);
		server = (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(stand.getURL());
	}

	@AfterClass
	public static void stop() {
		stand.close();
		other.close();
	}

	private static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static ITeamRestServiceClient notes() {
		// Each call asks the server again for the 2.0 INotes service. The first test checks that
		// its implementation is a TeamRestServiceClient.
		return (ITeamRestServiceClient) server.getService(INotes.class, "2.0").getImplementation();
	}

	private static InputStream text(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void restServiceClientMethods() throws Exception {
		assertTrue(notes() instanceof TeamRestServiceClient);
		// The relative URI echo/a?x=1 comes back as NOTES + echo/a with query x=1 and v=2.0. This
		// shows the client resolved it under the service path, kept the query and sent the
		// version.
		ITeamRestServiceClient.IRestClientConnection.Response response = notes().getConnection(new URI("echo/a?x=1")).doGet();
		assertEquals(ITeamRestServiceClient.IRestClientConnection.Response.StatusCode.OK, response.getStatusCode());
		assertEquals("GET " + NOTES + "echo/a x=1 v=2.0 body=", read(response.getResponseStream()));
		// A Location works like a URI. The declared length 3 matches the three bytes of "new", and
		// the echo shows the body arrived whole with no query (null).
		response = notes().getConnection(Location.location("echo/b")).doPost(text("new"), 3, "text/plain");
		assertEquals("POST " + NOTES + "echo/b null v=2.0 body=new", read(response.getResponseStream()));
		assertEquals("PUT " + NOTES + "echo/c null v=2.0 body=changed",
				read(notes().getConnection(new URI("echo/c")).doPut(text("changed"), 7, "text/plain").getResponseStream()));
		assertEquals("DELETE " + NOTES + "echo/d null v=2.0 body=", read(notes().getConnection(new URI("echo/d")).doDelete().getResponseStream()));
		assertEquals("OPTIONS " + NOTES + "echo/e null v=2.0 body=", read(notes().getConnection(new URI("echo/e")).doOptions().getResponseStream()));
	}

	@Test
	public void restServiceClientUnmarshallsItem() throws Exception {
		ITeamRestServiceClient.IRestClientConnection connection = notes().getConnection(new URI("item"));
		// The item branch returns a marshalled Note, which unmarshall rebuilds with its fields
		// title first and size 3.
		Note note = (Note) connection.unmarshall(connection.doGet().getResponseStream());
		assertEquals("first", note.title);
		assertEquals(3, note.size);
	}

	@Test
	public void restServiceClientErrors() throws Exception {
		try {
			notes().getConnection(new URI("missing")).doGet();
			fail();
		} catch (ItemNotFoundException e) {
			// The exception message is the full server path, NOTES + missing, not the relative URI
			// the caller passed.
			assertEquals(NOTES + "missing", e.getMessage());
		}
		try {
			notes().getConnection(new URI("fail")).doGet();
			fail();
		} catch (TeamServiceException e) {
			assertEquals(500, e.getStatusCode());
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertEquals("bad note", e.getCause().getMessage());
		}
	}

	@Test
	public void rawClientMethods() throws Exception {
		TeamRawRestServiceClient raw = new TeamRawRestServiceClient(server, null);
		String url = stand.getURL() + "service/" + INotes.class.getName() + "/echo/raw";
		ITeamRawRestServiceClient.IRawRestClientConnection connection = raw.getConnection(new URI(url));
		// v=null shows that the raw client sends no service version header, unlike the service
		// client.
		assertEquals("GET " + NOTES + "echo/raw null v=null body=", read(connection.doGet().getResponseStream()));
		// The connection is released before new ones are opened on the same client.
		connection.release();
		// The handler answers HEAD with status 200 and no body, so only the status code is
		// checked.
		assertEquals(200, raw.getConnection(new URI(url)).doHead().getStatusCode());
		assertEquals("POST " + NOTES + "echo/raw null v=null body=p", read(raw.getConnection(new URI(url)).doPost(text("p"), 1, "text/plain").getResponseStream()));
		assertEquals("PUT " + NOTES + "echo/raw null v=null body=u", read(raw.getConnection(new URI(url)).doPut(text("u"), 1, "text/plain").getResponseStream()));
		assertEquals("DELETE " + NOTES + "echo/raw null v=null body=", read(raw.getConnection(new URI(url)).doDelete().getResponseStream()));
	}

	@Test
	public void rawClientReachesOtherServerThroughRepositoryProxy() throws Exception {
		ITeamRawRestServiceClient.IRawRestClientConnection connection = new TeamRawRestServiceClient(server, null)
				.getConnection(new URI(other.getURL() + "service/" + INotes.class.getName() + "/echo/far"));
		ITeamRawRestServiceClient.IRawRestClientConnection.Response response = connection.doGet();
		// Header names may arrive in any letter case, so they are copied into a case-insensitive
		// map before the lookup.
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		headers.putAll(response.getAllResponseHeaders());
		assertEquals("true", headers.get("X-Via-Jazz-Proxy"));
		assertEquals("GET " + NOTES + "echo/far null v=null body=", read(response.getResponseStream()));
		// No request has been made on this connection, so it is expected to hold no response yet.
		assertNull(new TeamRawRestServiceClient(server, null).getConnection(new URI("echo")).getResponse());
	}

	@Test
	public void trustingOAuthHandlerAuthorizes() throws Exception {
		stand.setLogin(Login.OAUTH);
		try {
			for (boolean redirect : new boolean[] { false, true }) {
				stand.setOAuthRedirect(redirect);
				RemoteTeamServer client = (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(stand.getURL());
				// The first call gets a 401 whose X-jazz-web-oauth-url points at oauth-authorize
				// with a fresh token. Reaching 5 requires the handler to POST authorize=true there
				// and the client to repeat the call with that oauth_token in its query.
				client.setOAuthHandler(new TrustingOauthHandler(new TeamRawRestServiceClient(client, null)));
				assertEquals(5, ((ServiceCallTest.ICalculator) client.getService(ServiceCallTest.ICalculator.class, null).getImplementation()).add(2, 3));
			}
		} finally {
			stand.setLogin(Login.NONE);
		}
	}
}
