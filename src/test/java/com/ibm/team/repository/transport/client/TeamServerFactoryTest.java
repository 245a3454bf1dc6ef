package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.LenientCertificateValidator;

import stubs.TeamServerStandIn;

public class TeamServerFactoryTest {

	@Test
	public void validatesRepositoryUrls() {
		TeamServerFactory factory = TeamServerFactory.INSTANCE;
		assertEquals(TeamServerFactory.URL_VALID, factory.validateURL("https://host.example:9443/ccm"));
		assertEquals(TeamServerFactory.URL_VALID, factory.validateURL("local:/"));
		assertEquals(TeamServerFactory.URL_INVALID_PROTOCOL, factory.validateURL("ftp://host.example/ccm/"));
		// An empty host is reported as INVALID_HOST, while an empty string or text with no scheme
		// gives only INVALID_UNKNOWN.
		assertEquals(TeamServerFactory.URL_INVALID_HOST, factory.validateURL("http:///ccm/"));
		assertEquals(TeamServerFactory.URL_INVALID_UNKNOWN, factory.validateURL(""));
		assertEquals(TeamServerFactory.URL_INVALID_UNKNOWN, factory.validateURL("no url"));
	}

	@Test
	public void newServerForValidUrlOnly() {
		ITeamServer server = TeamServerFactory.INSTANCE.newTeamServerFromURL("http://host.example:9080/ccm");
		assertTrue(server instanceof RemoteTeamServer);
		// The factory appends the trailing slash: /ccm becomes /ccm/ in both the URL and the path.
		assertEquals("http://host.example:9080/ccm/", server.getRepositoryURL());
		assertEquals("/ccm/", ((RemoteTeamServer) server).getRepositoryPath());
		// The default socket timeout is 180000 ms, that is 180 seconds.
		assertEquals(180000, server.getConfiguration().getSocketTimeout());
		assertNull(TeamServerFactory.INSTANCE.newTeamServerFromURL("ftp://host.example/ccm/"));
		assertNull(TeamServerFactory.INSTANCE.newTeamServerFromURL(""));
	}

	@Test
	public void localUrlStartsServerFoundOnClasspath() throws Exception {
		ITeamServer server = TeamServerFactory.INSTANCE.newTeamServerFromURL("local:/");
		// local:/ maps to plain HTTP on localhost at the server.port property, under the /jazz/
		// context.
		assertEquals("http://localhost:" + System.getProperty("server.port") + "/jazz/", server.getRepositoryURL());
		TeamServerStandIn.local(false).addService(ServiceCallTest.ICalculator.class, new ServiceCallTest.Calculator(), null);
		assertEquals(5, ((ServiceCallTest.ICalculator) server.getService(ServiceCallTest.ICalculator.class, null).getImplementation()).add(2, 3));

		ITeamServer secure = TeamServerFactory.INSTANCE.newTeamServerFromURL("local:/secure/");
		assertEquals("https://localhost:" + System.getProperty("server.port.secure") + "/jazz/secure/", secure.getRepositoryURL());
		TeamServerStandIn.local(true).addService(ServiceCallTest.ICalculator.class, new ServiceCallTest.Calculator(), null);
		try {
			((ServiceCallTest.ICalculator) secure.getService(ServiceCallTest.ICalculator.class, null).getImplementation()).add(4, 5);
			fail("the stand-in's untrusted certificate passed without a validator");
		} catch (TeamRepositoryException expected) {
		}
		secure = TeamServerFactory.INSTANCE.newTeamServerFromURL("local:/secure/", LenientCertificateValidator.INSTANCE);
		assertEquals(9, ((ServiceCallTest.ICalculator) secure.getService(ServiceCallTest.ICalculator.class, null).getImplementation()).add(4, 5));
	}
}
