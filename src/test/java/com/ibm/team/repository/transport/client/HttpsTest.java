package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.transport.client.ServiceCallTest.Calculator;
import com.ibm.team.repository.transport.client.ServiceCallTest.ICalculator;

import stubs.TeamServerStandIn;

/**
 * Untrusted and mismatched server certificates, trust-all factory, client certificate
 * login. Session acceptance lasts for the process (each test class runs in a JVM of its own), so the
 * untrusted certificate test runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpsTest {

	public interface IWho {
		String caller() throws TeamRepositoryException;
	}

	public static class Who implements IWho {
		public String caller() {
			return TeamServerStandIn.caller();
		}
	}

	/** Answers untrusted and hostname-mismatch checks separately and records what it was asked. */
	static class Validator implements ICertificateValidator {
		/**
		 * The two answers are fixed when the validator is built. The lists record each exception
		 * that reached it.
		 */
		final ValidationResult untrusted, mismatch;
		/**
		 * Copy-on-write lists, so additions made from whatever thread runs the handshake are seen
		 * by the test thread asserting on them.
		 */
		final List<CertificateException> untrustedAsked = new CopyOnWriteArrayList<CertificateException>();
		final List<CertificateException> mismatchAsked = new CopyOnWriteArrayList<CertificateException>();

		Validator(ValidationResult untrusted, ValidationResult mismatch) {
			this.untrusted = untrusted;
			this.mismatch = mismatch;
		}

		public ValidationResult validate(X509Certificate certificate, CertificateException e) {
			assertEquals("CN=localhost", certificate.getSubjectX500Principal().getName());
			boolean isMismatch = e instanceof CertificateHostnameMismatchException;
			(isMismatch ? mismatchAsked : untrustedAsked).add(e);
			return isMismatch ? mismatch : untrusted;
		}
	}

	/**
	 * Short names for the three answers, also used by HttpClient4Test.
	 */
	static final ICertificateValidator.ValidationResult REJECT = ICertificateValidator.ValidationResult.REJECT,
			SESSION = ICertificateValidator.ValidationResult.ACCEPT_SESSION,
			PERMANENT = ICertificateValidator.ValidationResult.ACCEPT_PERMANENT;

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private String userHome;
	private TeamServerStandIn stand;

	@Before
	public void setUp() throws Exception {
		userHome = System.getProperty("user.home");
		// Points user.home at a fresh temporary folder for each test. tearDown restores the saved
		// value.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@After
	public void tearDown() throws Exception {
		System.setProperty("user.home", userHome);
		// Null when a test never called start.
		if (stand != null)
			stand.close();
	}

	private String start(boolean needClientAuth) throws Exception {
		stand = new TeamServerStandIn(0, "/jazz/", true, needClientAuth).addService(ICalculator.class, new Calculator(), null)
				.addService(IWho.class, new Who(), null);
		return stand.getURL();
	}

	/**
	 * Each call builds a new server object, so any carry-over between objects comes from
	 * process-wide state, not from the object.
	 */
	static RemoteTeamServer server(String url, ICertificateValidator validator) {
		return (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(url, validator);
	}

	/**
	 * Adds 1 and 2 remotely, so a call that gets through returns 3.
	 */
	static int add(RemoteTeamServer server) throws TeamRepositoryException {
		return ((ICalculator) server.getService(ICalculator.class, null).getImplementation()).add(1, 2);
	}

	/**
	 * Any TeamRepositoryException counts as the expected failure.
	 */
	private static void assertCallFails(RemoteTeamServer server) {
		try {
			add(server);
			fail("call went through");
		} catch (TeamRepositoryException expected) {
		}
	}

	/**
	 * By name order this test comes before clientCertificateLogin and the rest. So the first
	 * rejection here meets a certificate no earlier test has accepted.
	 */
	@Test
	public void certificateUntrustedGoesToValidator() throws Exception {
		String url = start(false);
		Validator reject = new Validator(REJECT, REJECT);
		// Rejected once, with no retry.
		assertCallFails(server(url, reject));
		assertEquals(1, reject.untrustedAsked.size());

		Validator session = new Validator(SESSION, REJECT);
		RemoteTeamServer server = server(url, session);
		// Accepted for the session. The host name matches CN=localhost, so no mismatch question
		// follows.
		assertEquals(3, add(server));
		assertEquals(1, session.untrustedAsked.size());
		assertEquals(0, session.mismatchAsked.size());
		X509Certificate[] path = server.getServerCertificatePath();
		assertEquals("CN=localhost", path[0].getSubjectX500Principal().getName());

		// accepted for the session: another server object is let through without asking
		Validator later = new Validator(REJECT, REJECT);
		assertEquals(3, add(server(url, later)));
		assertEquals(0, later.untrustedAsked.size());
	}

	@Test
	public void hostnameMismatchGoesToValidator() throws Exception {
		// Reached by address, so the certificate mismatches. Untrusted checks are answered SESSION
		// throughout, so only the mismatch decides.
		String url = start(false).replace("localhost", "127.0.0.1");
		Validator reject = new Validator(SESSION, REJECT);
		assertCallFails(server(url, reject));
		assertEquals(1, reject.mismatchAsked.size());

		Validator session = new Validator(SESSION, SESSION);
		assertEquals(3, add(server(url, session)));
		assertEquals(1, session.mismatchAsked.size());

		// Answers REJECT for a mismatch, yet is never asked, because the earlier session
		// acceptance covers this host.
		Validator later = new Validator(SESSION, REJECT);
		assertEquals(3, add(server(url, later)));
		assertEquals(0, later.mismatchAsked.size());
	}

	@Test
	public void clientCertificateLogin() throws Exception {
		RemoteTeamServer server = server(start(true), new Validator(SESSION, REJECT));
		IWho who = (IWho) server.getService(IWho.class, null).getImplementation();
		// With no key managers set, the call must fail.
		try {
			who.caller();
			fail("no client certificate, yet the call went through");
		} catch (TeamRepositoryException expected) {
		}
		// Loads client.p12 with its password into key managers for the same server object.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(TeamServerStandIn.keyStore("client.p12"), "changeit".toCharArray());
		server.setCredentials(kmf.getKeyManagers());
		assertEquals("CN=alice", who.caller());
	}

	@Test
	public void lenientFactoryConnectsDespiteUntrustedCertificate() throws Exception {
		start(false);
		try (Socket socket = LenientSecureProtocolSocketFactory.getFactory().createSocket("localhost", stand.getPort())) {
			socket.getOutputStream().write("GET /jazz/ HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// Reading the first 8 bytes as "HTTP/1.1" shows the handshake and the exchange both
			// completed.
			assertEquals("HTTP/1.1", new String(socket.getInputStream().readNBytes(8), StandardCharsets.US_ASCII));
		}
	}
}
