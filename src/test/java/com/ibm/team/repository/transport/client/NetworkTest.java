package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.transport.client.ServiceCallTest.Calculator;
import com.ibm.team.repository.transport.client.ServiceCallTest.ICalculator;

import stubs.TeamServerStandIn;

/** HTTP proxy (a real tinyproxy), timeouts and cancelling a blocked call, through the stand-in. */
public class NetworkTest {

	/**
	 * Sleeps on the server for the given milliseconds, then answers "held " and the count.
	 */
	public interface IHolder {
		String hold(int millis) throws TeamRepositoryException;
	}

	/**
	 * Marker REST interface that keys the slow handler registered in start.
	 */
	public interface ISlowRest extends ITeamRestService {
	}

	private static TeamServerStandIn stand;
	/** A permit for each call that reaches the holding service. */
	private static final Semaphore holding = new Semaphore(0);

	@BeforeClass
	public static void start() throws Exception {
		stand = new TeamServerStandIn(0, "/jazz/", false, false).addService(ICalculator.class, new Calculator(), null)
				.addService(IHolder.class, (IHolder) millis -> {
					// The permit is released before sleeping, so the canceller acts only once the
					// call is being served.
					holding.release();
					sleep(millis);
					return "held " + millis;
				}, null).addRestService(ISlowRest.class, ex -> {
					// Takes one second before answering, longer than the 300 ms timeout used below
					// but shorter than the 5000 ms override.
					sleep(1000);
					// A length of -1 sends 200 with no body.
					ex.sendResponseHeaders(200, -1);
				}, null);
	}

	@AfterClass
	public static void stop() {
		stand.close();
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The timeout is in milliseconds and is set through a fresh configuration, so other settings
	 * stay at their defaults.
	 */
	private static RemoteTeamServer server(int socketTimeout) {
		RemoteTeamServer server = (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(stand.getURL());
		RemoteTeamServerConfiguration config = new RemoteTeamServerConfiguration();
		config.setSocketTimeout(socketTimeout);
		server.setConfiguration(config);
		return server;
	}

	private static IHolder holder(RemoteTeamServer server) {
		return (IHolder) server.getService(IHolder.class, null).getImplementation();
	}

	/**
	 * Returns whatever the call throws. The AssertionError is thrown outside the try, so a call
	 * that succeeds fails the test.
	 */
	private static Throwable failure(Callable<?> call) {
		try {
			call.call();
		} catch (Throwable t) {
			return t;
		}
		throw new AssertionError("the call did not fail");
	}

	/**
	 * Walks the cause chain. For example, a TeamRepositoryException wrapping a
	 * SocketTimeoutException matches SocketTimeoutException.
	 */
	private static boolean causedBy(Throwable t, Class<? extends Throwable> type) {
		for (; t != null; t = t.getCause()) {
			if (type.isInstance(t))
				return true;
		}
		return false;
	}

	/* ---- HTTP proxy ---- */

	private static Path proxyDir;
	private static Process proxy;
	private static int proxyPort;

	private static void startProxy() throws Exception {
		// On CI a missing tinyproxy fails the test. Elsewhere the assumption only skips it.
		boolean installed = new File("/usr/bin/tinyproxy").canExecute();
		if ("true".equals(System.getenv("CI")))
			assertTrue("tinyproxy is not installed", installed);
		Assume.assumeTrue("tinyproxy is not installed", installed);
		// One proxy serves every test in the class.
		if (proxy != null)
			return;
		// Borrows a free port from the system by binding to port 0 and closing at once.
		try (ServerSocket free = new ServerSocket(0)) {
			proxyPort = free.getLocalPort();
		}
		proxyDir = Files.createTempDirectory("tinyproxy");
		Path conf = proxyDir.resolve("tinyproxy.conf");
		Files.writeString(conf, "Listen 127.0.0.1\nPort " + proxyPort + "\nBasicAuth user password\nAllow 127.0.0.1\n"
				+ "PidFile \"" + proxyDir.resolve("pid") + "\"\nLogFile \"" + proxyDir.resolve("log") + "\"\nLogLevel Info\n");
		// The -d option keeps tinyproxy in the foreground so this Process tracks it. Its output
		// goes to a file quoted if startup fails.
		proxy = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
				.redirectOutput(proxyDir.resolve("out").toFile()).start();
		// Probes every 50 ms until a connection succeeds. It gives up once the process has died or
		// 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			try (Socket probe = new Socket("127.0.0.1", proxyPort)) {
				return;
			} catch (java.io.IOException e) {
				if (!proxy.isAlive() || System.currentTimeMillis() > end)
					fail("tinyproxy did not start: " + Files.readString(proxyDir.resolve("out")));
			}
		}
	}

	@AfterClass
	public static void stopProxy() throws Exception {
		if (proxy != null) {
			// Waits for the process to exit before deleting its folder, deepest paths first, so
			// each directory is empty when it is deleted.
			proxy.destroy();
			proxy.waitFor();
			try (var files = Files.walk(proxyDir)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	@Test
	public void callGoesThroughProxyWithCredentials() throws Exception {
		startProxy();
		RemoteTeamServer server = server(10000);
		server.setProxy("127.0.0.1", proxyPort, "user", "password");
		ICalculator calculator = (ICalculator) server.getService(ICalculator.class, null).getImplementation();
		String via = calculator.header("Via");
		assertTrue(via, via != null && via.contains("tinyproxy"));
		assertEquals(5, calculator.add(2, 3));
	}

	@Test
	public void wrongProxyCredentialsFailTheCall() throws Exception {
		startProxy();
		RemoteTeamServer server = server(10000);
		// A wrong proxy password must fail the call as a TeamRepositoryException.
		server.setProxy("127.0.0.1", proxyPort, "user", "wrong");
		ICalculator calculator = (ICalculator) server.getService(ICalculator.class, null).getImplementation();
		Throwable t = failure(() -> calculator.header("Via"));
		assertTrue(String.valueOf(t), t instanceof TeamRepositoryException);
	}

	/* ---- timeouts ---- */

	@Test
	public void configuredTimeoutFailsALateAnswer() {
		// A 300 ms timeout against a 2000 ms hold must fail, with a SocketTimeoutException
		// somewhere in the cause chain.
		IHolder holder = holder(server(300));
		Throwable t = failure(() -> holder.hold(2000));
		assertTrue(String.valueOf(t), causedBy(t, SocketTimeoutException.class));
	}

	@Test
	public void requestTimeoutHeaderOverridesConfiguredTimeout() throws Exception {
		RemoteTeamServer server = server(300);
		ITeamRestServiceClient client = (ITeamRestServiceClient) server.getService(ISlowRest.class, null).getImplementation();
		ITeamRestServiceClient.IRestClientConnection patient = client.getConnection(new URI("x"));
		// This header raises the timeout to 5000 ms for this connection only, so the one-second
		// reply arrives.
		patient.addRequestHeader("http.socket.timeout", "5000");
		assertEquals(200, patient.doGet().getHttpStatusCode());
		// A new connection without the header keeps the 300 ms timeout and fails.
		Throwable t = failure(() -> client.getConnection(new URI("x")).doGet());
		assertTrue(String.valueOf(t), t instanceof TeamRepositoryException);
	}

	/* ---- cancel ---- */

	@Test
	public void closingTheCallersSocketEndsTheCallAtOnce() throws Exception {
		int hold = 3000;
		// A 60-second timeout, so only closing the socket can end the 3-second hold early.
		IHolder holder = holder(server(60000));
		Thread caller = Thread.currentThread();
		// Clears permits left by earlier hold calls, such as the timeout test, so acquire waits
		// for this call.
		holding.drainPermits();
		Thread canceller = new Thread(() -> {
			try {
				// Waits until the call reaches the server, then polls every 10 ms for the socket
				// registered for the calling thread.
				holding.acquire();
				Socket socket;
				while ((socket = InterruptableSocket.getSocketForThread(caller)) == null)
					Thread.sleep(10);
				socket.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		long begin = System.nanoTime();
		canceller.start();
		Throwable t = failure(() -> holder.hold(hold));
		long elapsed = (System.nanoTime() - begin) / 1000000;
		canceller.join();
		assertTrue(String.valueOf(t), t instanceof TeamRepositoryException);
		// The call must end in under half the hold, 1500 ms, so it failed because the socket
		// closed and not because the hold ended.
		assertTrue("call took " + elapsed + " ms of a " + hold + " ms hold", elapsed < hold / 2);
	}
}
