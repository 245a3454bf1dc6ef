package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.repository.common.transport.ITeamServer;

public class TeamServerFactoryTest {

	@Test
	public void validatesRepositoryUrls() {
		TeamServerFactory factory = TeamServerFactory.INSTANCE;
		assertEquals(TeamServerFactory.URL_VALID, factory.validateURL("https://host.example:9443/ccm"));
		assertEquals(TeamServerFactory.URL_VALID, factory.validateURL("local:/"));
		assertEquals(TeamServerFactory.URL_INVALID_PROTOCOL, factory.validateURL("ftp://host.example/ccm/"));
		assertEquals(TeamServerFactory.URL_INVALID_HOST, factory.validateURL("http:///ccm/"));
		assertEquals(TeamServerFactory.URL_INVALID_UNKNOWN, factory.validateURL(""));
		assertEquals(TeamServerFactory.URL_INVALID_UNKNOWN, factory.validateURL("no url"));
	}

	@Test
	public void newServerForValidUrlOnly() {
		ITeamServer server = TeamServerFactory.INSTANCE.newTeamServerFromURL("http://host.example:9080/ccm");
		assertTrue(server instanceof RemoteTeamServer);
		assertEquals("http://host.example:9080/ccm/", server.getRepositoryURL());
		assertEquals("/ccm/", ((RemoteTeamServer) server).getRepositoryPath());
		assertEquals(180000, server.getConfiguration().getSocketTimeout());
		assertNull(TeamServerFactory.INSTANCE.newTeamServerFromURL("ftp://host.example/ccm/"));
		assertNull(TeamServerFactory.INSTANCE.newTeamServerFromURL(""));
	}
}
