package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.InsecureProtocolException;
import com.ibm.team.repository.common.transport.LenientCertificateValidator;
import com.ibm.team.repository.common.transport.ServiceMethodInvocationError;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.transport.VersionMismatchException;

import stubs.TeamServerStandIn;
import stubs.TeamServerStandIn.Login;

/** Logins the stand-in asks for, and the mapping of HTTP errors to exceptions. */
public class LoginTest {

	/**
	 * Version "1.0" at registration must match what callers ask for, except in
	 * versionMismatchFromServer.
	 */
	public interface IWho {
		String who() throws TeamRepositoryException;

		void fail(String message) throws TeamRepositoryException;
	}

	public static class Who implements IWho {
		public String who() {
			return TeamServerStandIn.caller();
		}

		/**
		 * An unchecked exception the interface does not declare, to see how the client wraps it.
		 */
		public void fail(String message) {
			throw new IllegalStateException(message);
		}
	}

	private TeamServerStandIn stand;
	private RemoteTeamServer server;

	@Before
	public void start() throws Exception {
		stand = new TeamServerStandIn(0, "/jazz/", false, false).addUser("alice", "secret").addService(IWho.class, new Who(), "1.0");
		server = (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(stand.getURL());
	}

	@After
	public void stop() {
		stand.close();
	}

	private String who() throws TeamRepositoryException {
		return ((IWho) server.getService(IWho.class, "1.0").getImplementation()).who();
	}

	/**
	 * Only a 401 AuthenticationException passes. Any other exception propagates and fails the
	 * test.
	 */
	private void assertLoginRefused() throws TeamRepositoryException {
		try {
			who();
			fail();
		} catch (AuthenticationException e) {
			assertEquals(401, e.getStatusCode());
		}
	}

	@Test
	public void basicLogin() throws Exception {
		stand.setLogin(Login.BASIC);
		server.setCredentials("alice", "secret");
		assertEquals("alice", who());
		// The credentials given are returned unchanged.
		assertArrayEquals(new String[] { "alice", "secret" }, server.getHttpCredentials());
	}

	@Test
	public void basicLoginRefusesMissingOrWrongPassword() throws Exception {
		// An empty password and a wrong one are both refused with 401.
		stand.setLogin(Login.BASIC);
		server.setCredentials("alice", "");
		assertLoginRefused();
		server.setCredentials("alice", "wrong");
		assertLoginRefused();
		// Credentials are sent only after a challenge, not with the first request.
		assertFalse(server.getHttpClient().getParams().isAuthenticationPreemptive());
		// Setting a null password straight on the HTTP client state bypasses setCredentials. It is
		// still refused.
		server.getHttpClient().getState().setCredentials(server.getAuthScope(), new UsernamePasswordCredentials("alice", null));
		assertLoginRefused();
	}

	/** Logs in, then a new connection with a wrong password is refused. */
	private void assertLoginThenRefusal(Login login) throws TeamRepositoryException {
		stand.setLogin(login);
		server.setCredentials("alice", "secret");
		assertEquals("alice", who());
		server.setCredentials("alice", "wrong");
		// Drops open connections, so the wrong password is presented on a new connection and the
		// earlier login cannot carry over.
		server.closeConnections();
		assertLoginRefused();
	}

	@Test
	public void tokenLogin() throws Exception {
		assertLoginThenRefusal(Login.TOKEN);
	}

	@Test
	public void tokenLoginFallsBackToContainerLogin() throws Exception {
		stand.setLogin(Login.TOKEN_UNAVAILABLE);
		server.setCredentials("alice", "secret");
		assertEquals("alice", who());
	}

	@Test
	public void formLogin() throws Exception {
		assertLoginThenRefusal(Login.FORM);
	}

	@Test
	public void formLoginAskedWithoutRedirect() throws Exception {
		stand.setLogin(Login.FORM);
		server.setCredentials("alice", "secret");
		// Uses the raw REST client on an authenticated path. A body of "alice" shows the form
		// login was completed on this direct GET.
		InputStream identity = new TeamRawRestServiceClient(server, null).getConnection(new URI(stand.getURL() + "authenticated/identity"))
				.doGet().getResponseStream();
		assertEquals("alice", new String(identity.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void oauthHandlerAskedWithChallengeUrl() throws Exception {
		stand.setLogin(Login.OAUTH);
		final List<String> asked = new ArrayList<String>();
		// The handler records the URI it is asked to authorize and returns null, so login stays
		// refused with 401.
		server.setOAuthHandler(new OAuthHandler() {
			public IResponse authorize(String uri) {
				asked.add(uri);
				return null;
			}
		});
		assertLoginRefused();
		assertEquals(1, asked.size());
		assertTrue(asked.get(0), asked.get(0).startsWith(stand.getURL() + "oauth-authorize?oauth_token="));
	}

	@Test
	public void unavailableAndNotImplementedServices() throws Exception {
		stand.setAvailable(false);
		try {
			who();
			fail();
		} catch (ServiceNotAvailableException e) {
			assertEquals(503, e.getStatusCode());
		}
		stand.setAvailable(true);
		try {
			((ServiceCallTest.ICalculator) server.getService(ServiceCallTest.ICalculator.class, null).getImplementation()).add(1, 2);
			fail();
		} catch (ServiceNotAvailableException e) {
			assertEquals(501, e.getStatusCode());
		}
	}

	@Test
	public void forbiddenIsPermissionDenied() throws Exception {
		// Forbidding the anonymous caller gives 403. It arrives as an AuthenticationException
		// wrapping PermissionDeniedException.
		stand.forbid("anonymous");
		try {
			who();
			fail();
		} catch (AuthenticationException e) {
			assertEquals(403, e.getStatusCode());
			assertTrue(e.getCause() instanceof PermissionDeniedException);
		}
	}

	@Test
	public void redirectOnPlainHttpIsInsecure() throws Exception {
		try (TeamServerStandIn secure = new TeamServerStandIn(0, "/jazz/", true, false)) {
			secure.addService(IWho.class, new Who(), "1.0");
			stand.setRedirectTo(secure.getURL());
			server = (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(stand.getURL(), LenientCertificateValidator.INSTANCE);
			who();
			fail();
		} catch (InsecureProtocolException e) {
			assertEquals(302, e.getStatusCode());
		}
	}

	@Test
	public void undeclaredServerExceptionWrapped() throws Exception {
		// The server's IllegalStateException comes back as ServiceMethodInvocationError, with the
		// original type and message in its cause.
		try {
			((IWho) server.getService(IWho.class, "1.0").getImplementation()).fail("boom");
			fail();
		} catch (ServiceMethodInvocationError e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
			assertEquals("boom", e.getCause().getMessage());
		}
	}

	@Test
	public void versionMismatchFromServer() throws Exception {
		// Asks for version 0.9 of a service registered at 1.0. The client exception carries
		// another VersionMismatchException two causes down.
		IWho old = (IWho) server.createTeamService(IWho.class, null, "0.9", null).getImplementation();
		try {
			old.who();
			fail();
		} catch (VersionMismatchException e) {
			assertTrue(e.getCause().getCause() instanceof VersionMismatchException);
		}
	}
}
