package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.team.repository.transport.client.HttpsTest.Validator;

import stubs.TeamServerStandIn;

/** A certificate accepted permanently is kept under user.home and read back by a later connection. */
public class PermanentAcceptanceTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private String userHome;
	private TeamServerStandIn stand;

	@Before
	public void setUp() {
		// The real user.home is kept so tearDown can restore it. The property is JVM-wide, so
		// later tests would otherwise keep writing certificates into the deleted temporary folder.
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", userHome);
		stand.close();
	}

	@Test
	public void permanentAcceptanceStoredUnderUserHome() throws Exception {
		stand = new TeamServerStandIn(0, "/jazz/", true, false).addService(ServiceCallTest.ICalculator.class, new ServiceCallTest.Calculator(), null);
		String url = stand.getURL().replace("localhost", "127.0.0.1");
		Validator permanent = new Validator(HttpsTest.PERMANENT, HttpsTest.PERMANENT);
		RemoteTeamServer server = HttpsTest.server(url, permanent);
		assertEquals(3, HttpsTest.add(server));
		assertEquals(1, permanent.untrustedAsked.size());
		assertEquals(1, permanent.mismatchAsked.size());
		byte[] der = TeamServerStandIn.keyStore("server.p12").getCertificate("server").getEncoded();
		File[] trusted = new File(home.getRoot(), ".jazzcerts").listFiles();
		assertEquals(1, trusted.length);
		assertArrayEquals(der, Files.readAllBytes(trusted[0].toPath()));
		assertArrayEquals(der, Files.readAllBytes(new File(home.getRoot(), ".jazzhostnamecerts/127.0.0.1-" + stand.getPort()).toPath()));

		server.closeConnections();
		// A fresh client whose validator rejects everything still gets 3 and is asked nothing, so
		// both stored files must have been read back.
		Validator later = new Validator(HttpsTest.REJECT, HttpsTest.REJECT);
		assertEquals(3, HttpsTest.add(HttpsTest.server(url, later)));
		assertEquals(0, later.untrustedAsked.size() + later.mismatchAsked.size());
	}

}
