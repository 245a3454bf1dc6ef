package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.TeamContent;

import stubs.TeamServerStandIn;

/** Service calls, content and modelled REST services through the stand-in. */
public class ServiceCallTest {

	public interface ICalculator {
		int add(int a, int b) throws TeamRepositoryException;

		String[] split(String text) throws TeamRepositoryException;

		String header(String name) throws TeamRepositoryException;

		void lookup(String name) throws TeamRepositoryException;

		/**
		 * OutOfStock is declared here so that the client can throw it back as that exact checked
		 * type.
		 */
		void take(int count) throws OutOfStock;
	}

	public static class OutOfStock extends TeamRepositoryException {
		public OutOfStock(String message) {
			super(message);
		}
	}

	public static class Calculator implements ICalculator {
		public int add(int a, int b) {
			return a + b;
		}

		public String[] split(String text) {
			return text.split(",");
		}

		public String header(String name) {
			return TeamServerStandIn.requestHeader(name);
		}

		public void lookup(String name) throws ItemNotFoundException {
			throw new ItemNotFoundException("no item " + name);
		}

		public void take(int count) throws OutOfStock {
			// The message is fixed apart from the count, so the test can compare it exactly, for
			// example "only 7 left, 50 asked" for take(50).
			throw new OutOfStock("only 7 left, " + count + " asked");
		}
	}

	public interface IFiles extends ITeamContentService {
	}

	public static class Files implements IFiles {
		final Map<String, TeamContent> contents = new ConcurrentHashMap<String, TeamContent>();

		public TeamContent get(String uri) throws TeamRepositoryException, IOException {
			TeamContent content = contents.get(uri);
			if (content == null)
				throw new ItemNotFoundException(uri);
			return content;
		}

		public void put(TeamContent content) throws IOException {
			// The incoming stream belongs to the request, so it is read fully here. A later get
			// then returns the bytes with the size, type and time that were sent.
			byte[] bytes = content.getInputStream().readAllBytes();
			contents.put(content.getURI(), new TeamContent(content.getURI()).setInputStream(new ByteArrayInputStream(bytes))
					.setSize(bytes.length).setContentType(content.getContentType()).setLastModified(content.getLastModified()));
		}
	}

	public static class Greeting implements IParameterWrapper {
		public String name;
		public int times;
	}

	public interface IGreetings extends ITeamModelledRestService {
		String getGreeting(Greeting greeting) throws TeamRepositoryException;

		String postGreeting(Greeting greeting) throws TeamRepositoryException;

		String getStatus() throws TeamRepositoryException;
	}

	public static class Greetings implements IGreetings {
		/**
		 * Counts both greeting calls, which getStatus reports.
		 */
		int greeted;

		public String getGreeting(Greeting greeting) {
			greeted++;
			return "hello " + greeting.name + " x" + greeting.times;
		}

		public String postGreeting(Greeting greeting) {
			greeted++;
			return "posted " + greeting.name + " x" + greeting.times;
		}

		public String getStatus() {
			return greeted + " greeted";
		}
	}

	private static TeamServerStandIn stand;
	private static RemoteTeamServer server;

	@BeforeClass
	public static void start() throws Exception {
		stand = new TeamServerStandIn(0, "/jazz/", false, false).addService(ICalculator.class, new Calculator(), "1.0")
				.addService(IFiles.class, new Files(), null).addService(IGreetings.class, new Greetings(), null);
		server = (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(stand.getURL());
	}

	@AfterClass
	public static void stop() {
		stand.close();
	}

	private static ICalculator calculator() {
		return (ICalculator) server.getService(ICalculator.class, "1.0").getImplementation();
	}

	@Test
	public void callReturnsComputedResultFromGzipAnswer() throws Exception {
		assertEquals(42, calculator().add(40, 2));
		assertArrayEquals(new String[] { "a", "b" }, calculator().split("a,b"));
		assertEquals("gzip", calculator().header("Accept-Encoding"));
		// The client sends the requested service version with each call.
		assertEquals("1.0", calculator().header("X-com-ibm-team-service-version"));
	}

	@Test
	public void objectMethodsAnsweredLocally() {
		ITeamService service = server.getService(ICalculator.class, "1.0");
		Object proxy = service.getImplementation();
		// equals, hashCode and toString are expected to be answered by the proxy without a server
		// call. The proxy compares equal to its ITeamService and shares its hash.
		assertTrue(proxy.equals(service));
		assertEquals(service.hashCode(), proxy.hashCode());
		// toString ends with the service path plus a closing brace, for example
		// ".../jazz/service/...ServiceCallTest$ICalculator}".
		assertTrue(proxy.toString().endsWith("/jazz/service/" + ICalculator.class.getName() + "}"));
	}

	@Test
	public void serverFaultComesBackAsDeclaredException() {
		try {
			calculator().lookup("x");
			fail();
		} catch (TeamRepositoryException e) {
			assertEquals(ItemNotFoundException.class, e.getClass());
			assertEquals("no item x", e.getMessage());
		}
		try {
			// A test-defined exception type also survives the trip, together with its message.
			calculator().take(50);
			fail();
		} catch (OutOfStock e) {
			assertEquals("only 7 left, 50 asked", e.getMessage());
		}
	}

	@Test
	public void contentPutThenGet() throws Exception {
		IFiles files = (IFiles) server.getService(IFiles.class, null).getImplementation();
		byte[] bytes = "some content".getBytes("UTF-8");
		// The value 1700000000000 ms is a whole number of seconds. It therefore survives the HTTP
		// date in the Last-Modified header, which has one-second precision, and compares equal
		// after the round trip.
		Timestamp modified = new Timestamp(1700000000000L);
		files.put(new TeamContent("docs/a.txt").setInputStream(new ByteArrayInputStream(bytes)).setSize(bytes.length)
				.setContentType("text/plain").setLastModified(modified));
		TeamContent content = files.get("docs/a.txt");
		assertArrayEquals(bytes, content.getInputStream().readAllBytes());
		assertEquals(bytes.length, content.getSize());
		assertEquals("text/plain", content.getContentType());
		assertEquals(modified, content.getLastModified());
		try {
			files.get("docs/missing.txt");
			fail();
		} catch (ItemNotFoundException e) {
			assertEquals("docs/missing.txt", e.getMessage());
		}
	}

	@Test
	public void modelledRestGetAndPost() throws Exception {
		IGreetings greetings = (IGreetings) server.getService(IGreetings.class, null).getImplementation();
		Greeting greeting = new Greeting();
		// A space and an ampersand in the name check that the client encodes the value. An
		// unencoded & would split the query or form into another parameter.
		greeting.name = "a b&c";
		greeting.times = 3;
		assertEquals("hello a b&c x3", greetings.getGreeting(greeting));
		assertEquals("posted a b&c x3", greetings.postGreeting(greeting));
		assertEquals("2 greeted", greetings.getStatus());
	}

	@Test
	public void componentConfigurationsSentOnEveryRequest() throws Exception {
		// Creates a service that carries a component configuration, instead of the cached service
		// from getService.
		ITeamService service = server.createTeamService(ICalculator.class, null, "1.0",
				Arrays.asList(new ComponentConfiguration("com.example.calculator", "2.1")));
		String header = ((ICalculator) service.getImplementation()).header("X-com-ibm-team-configuration-versions");
		// The header is passed as the failure message so that a mismatch shows what was actually
		// sent.
		assertTrue(header, header.contains("com.example.calculator=2.1"));
	}

	@Test
	public void callsAgainAfterClosingConnections() throws Exception {
		assertEquals(3, calculator().add(1, 2));
		// After the pooled connections are closed, a later call must open new ones and still get 7
		// from add(3, 4).
		server.closeConnections();
		assertEquals(7, calculator().add(3, 4));
	}
}
