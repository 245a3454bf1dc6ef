/*
 * Tests the HTTP client's Bearer and Negotiate schemes against a locally hosted team server whose
 * one REST handler answers with the caller and a "delegated" attribute. The Bearer test wraps the
 * request executor to record every raw exchange and the token cookie each answer sets. The
 * Negotiate test first builds a temporary MIT Kerberos realm with a database, keytabs and a KDC on
 * a free port, then points the JVM's krb5 configuration and JAAS login at it. The class teardown
 * stops the KDC, restores the changed properties and JAAS configuration, and deletes the
 * directory.
 */
package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.http.Header;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;

import stubs.NegotiateAcceptor;
import stubs.TeamServerStandIn;
import stubs.TeamServerStandIn.Login;

/** HttpClient 4 auth schemes: Bearer, and Negotiate with delegation against a real MIT KDC. */
public class AuthSchemesTest {

	/** Answers "caller delegated" of the request. */
	private static final HttpHandler WHO = ex -> {
		// String concatenation turns an unset attribute into "null", which is why the Bearer test
		// expects "200 bearer null".
		byte[] body = (TeamServerStandIn.caller() + " " + ex.getAttribute("delegated")).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	};

	private static TeamServerStandIn standIn() throws Exception {
		return new TeamServerStandIn(0, "/jazz/", false, false).addRestService(AuthSchemesTest.class, WHO, null);
	}

	/** An HttpClient 4 answering only the given scheme. */
	private static CloseableHttpClient client(HttpClientBuilder builder, String scheme, AuthSchemeProvider provider, Credentials creds) {
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(AuthScope.ANY, creds);
		// Listing only the one scheme as preferred makes the client answer only that kind of
		// challenge.
		builder.setDefaultCredentialsProvider(credentials)
				.setDefaultRequestConfig(RequestConfig.custom().setTargetPreferredAuthSchemes(Arrays.asList(scheme)).build());
		// With no provider the builder keeps its default registry, so the Negotiate test can
		// compare against HttpClient's own SPNego.
		if (provider != null)
			builder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider> create().register(scheme, provider).build());
		return builder.build();
	}

	/** "status body" of a GET of the hosted handler. */
	private static String get(CloseableHttpClient client, TeamServerStandIn stand) throws Exception {
		// The path joins "service/" and this class's name, matching the handler registered in
		// standIn.
		try (CloseableHttpResponse response = client.execute(new HttpGet(stand.getURL() + "service/" + AuthSchemesTest.class.getName()))) {
			return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
		}
	}

	/**
	 * A fresh client per request, closed afterwards, so no auth state or connection carries over
	 * between the Negotiate checks.
	 */
	private static String get(TeamServerStandIn stand, HttpClientBuilder builder, String scheme, AuthSchemeProvider provider, Credentials creds)
			throws Exception {
		try (CloseableHttpClient client = client(builder, scheme, provider, creds)) {
			return get(client, stand);
		}
	}

	@Test
	public void bearerChallengeAnsweredOnceThenTokenCookiePasses() throws Exception {
		List<String> attempts = new ArrayList<String>(); // status and token cookie of each answer
		HttpRequestExecutor recording = new HttpRequestExecutor() {
			@Override
			public HttpResponse execute(HttpRequest request, HttpClientConnection connection, HttpContext context) throws IOException, HttpException {
				HttpResponse response = super.execute(request, connection, context);
				Header cookie = response.getFirstHeader("Set-Cookie");
				// Splitting on '=' and ';' makes element 1 the cookie value: "t=abc; Path=/" gives
				// "abc".
				attempts.add(response.getStatusLine().getStatusCode() + (cookie == null ? "" : " " + cookie.getValue().split("[=;]")[1]));
				return response;
			}
		};
		BasicCookieStore cookies = new BasicCookieStore();
		try (TeamServerStandIn stand = standIn().setLogin(Login.BEARER);
				CloseableHttpClient client = client(HttpClients.custom().setRequestExecutor(recording).setDefaultCookieStore(cookies), "Bearer",
						new BearerSchemeProvider(), new UsernamePasswordCredentials("u", "p"))) {
			// The first request still ends in 401: there are exactly two exchanges, the challenge
			// and one answer, and the second response sets a cookie whose value is now in the
			// store.
			assertTrue(get(client, stand).startsWith("401 "));
			assertEquals(2, attempts.size());
			assertTrue(attempts.get(0).startsWith("401 ") && attempts.get(1).startsWith("401 "));
			assertEquals(attempts.get(1), "401 " + cookies.getCookies().get(0).getValue());
			// Cleared so the next check sees only the second request's exchanges: the stored
			// cookie alone gets 200 in one exchange, with no challenge.
			attempts.clear();
			assertEquals("200 bearer null", get(client, stand));
			assertEquals(Arrays.asList("200"), attempts);
		}
	}

	/* ---- Negotiate against a real KDC ---- */

	private static final String REALM = "TEAM.TEST";
	/**
	 * Changed by startKdc; their earlier values go into saved so stopKdc can restore or clear
	 * them.
	 */
	private static final String[] PROPERTIES = { "java.security.krb5.conf", "javax.security.auth.useSubjectCredsOnly" };
	private static final String[] saved = new String[PROPERTIES.length];
	private static Configuration savedJaas;
	private static Path dir;
	private static Process kdc;
	/**
	 * Read by the JAAS configuration at each login, so assigning it switches the principal used;
	 * volatile so a login on any thread sees the current value.
	 */
	private static volatile String user = "alice";

	/**
	 * Tools run with the temporary krb5.conf and kdc.conf and write stdout and stderr to one file;
	 * optional input is fed through a file. The KDC is left running in kdc, while any other
	 * command must exit 0, its output being the failure message.
	 */
	private static void run(String input, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile());
		builder.environment().put("KRB5_CONFIG", dir.resolve("krb5.conf").toString());
		builder.environment().put("KRB5_KDC_PROFILE", dir.resolve("kdc.conf").toString());
		if (input != null)
			builder.redirectInput(Files.writeString(dir.resolve("in"), input).toFile());
		if (command[0].endsWith("krb5kdc")) {
			kdc = builder.start();
			return;
		}
		int exit = builder.start().waitFor();
		assertEquals(Files.readString(dir.resolve("out")), 0, exit);
	}

	private static synchronized void startKdc() throws Exception {
		boolean installed = new File("/usr/sbin/krb5kdc").canExecute();
		// Under CI a missing KDC fails; elsewhere Assume skips the test.
		if ("true".equals(System.getenv("CI")))
			assertTrue("krb5kdc is not installed", installed);
		Assume.assumeTrue("krb5kdc is not installed", installed);
		// Later calls return here, so the realm is built once per class run.
		if (kdc != null)
			return;
		// The free port is closed before the KDC binds it; the same port serves UDP and TCP.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		dir = Files.createTempDirectory("kdc");
		Files.writeString(dir.resolve("kdc.conf"), "[kdcdefaults]\n kdc_ports = " + port + "\n kdc_tcp_ports = " + port + "\n[realms]\n " + REALM
				+ " = {\n  database_name = " + dir.resolve("principal") + "\n  key_stash_file = " + dir.resolve("stash")
				+ "\n  supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal\n }\n[logging]\n kdc = FILE:"
				+ dir.resolve("kdc.log") + "\n");
		// udp_preference_limit = 1 makes clients use TCP; DNS and reverse lookups are off and
		// localhost maps to the realm, so HTTP/localhost is found there; forwardable tickets allow
		// delegation.
		Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = " + REALM + "\n dns_lookup_kdc = false\n dns_lookup_realm = false\n"
				+ " dns_canonicalize_hostname = false\n rdns = false\n forwardable = true\n udp_preference_limit = 1\n[realms]\n " + REALM
				+ " = {\n  kdc = 127.0.0.1:" + port + "\n }\n[domain_realm]\n localhost = " + REALM + "\n");
		// Creates the database with a stash file; the master password follows the port, e.g.
		// "master-40000" for port 40000.
		run(null, "/usr/sbin/kdb5_util", "create", "-s", "-r", REALM, "-P", "master-" + port);
		// Each principal gets random keys exported to its own keytab; bob is then deleted, so his
		// keytab holds keys the KDC no longer knows, which the last check relies on.
		run("addprinc -randkey HTTP/localhost\naddprinc -randkey alice\naddprinc -randkey bob\nktadd -k " + dir.resolve("http.keytab")
				+ " HTTP/localhost\nktadd -k " + dir.resolve("alice.keytab") + " alice\nktadd -k " + dir.resolve("bob.keytab")
				+ " bob\ndelprinc -force bob\n", "/usr/sbin/kadmin.local", "-r", REALM);
		// -n keeps krb5kdc in the foreground, so the Process handle can stop it.
		run(null, "/usr/sbin/krb5kdc", "-n", "-r", REALM);
		// Polls every 50 ms for up to 10 s; a KDC that exits or never listens fails the test with
		// its output.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(50)) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				if (!kdc.isAlive() || System.currentTimeMillis() > end)
					fail("krb5kdc did not start: " + Files.readString(dir.resolve("out")));
			}
		}
		for (int i = 0; i < PROPERTIES.length; i++)
			saved[i] = System.getProperty(PROPERTIES[i]);
		System.setProperty(PROPERTIES[0], dir.resolve("krb5.conf").toString());
		// With useSubjectCredsOnly false the JDK's GSS layer may log in itself through JAAS
		// instead of needing a Subject.
		System.setProperty(PROPERTIES[1], "false");
		savedJaas = Configuration.getConfiguration();
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Only the JDK's Kerberos initiate entry is served; keytab and principal follow
				// the current user, read at each login.
				if (!name.equals("com.sun.security.jgss.krb5.initiate"))
					return null;
				Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", dir.resolve(user + ".keytab").toString(), "principal",
						user + "@" + REALM, "doNotPrompt", "true");
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		// Nothing was started when the Kerberos test was skipped or not run.
		if (kdc == null)
			return;
		kdc.destroy();
		kdc.waitFor();
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (saved[i] == null)
				System.clearProperty(PROPERTIES[i]);
			else
				System.setProperty(PROPERTIES[i], saved[i]);
		}
		Configuration.setConfiguration(savedJaas);
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse path order deletes files before their directories.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	@Test
	public void negotiateLogsInWithDelegatedKerberosCredentials() throws Exception {
		startKdc();
		Credentials none = new KerberosCredentials(null); // default GSS credentials: alice's, from the JAAS login
		try (TeamServerStandIn stand = standIn()) {
			stand.setNegotiate(new NegotiateAcceptor("HTTP/localhost@" + REALM, dir.resolve("http.keytab").toString()));
			// The adapted factory given true delegates, so the handler reports the realm principal
			// and "true".
			assertEquals("200 alice@" + REALM + " true", get(stand, HttpClients.custom(), "Negotiate", new AdaptedSPNegoSchemeFactory(true), none));
			// HttpClient's own SPNego logs in too, but does not delegate.
			assertEquals("200 alice@" + REALM + " false", get(stand, HttpClients.custom(), "Negotiate", null, none));
			// A user the KDC does not know gets no ticket: the challenge stays unanswered.
			user = "bob";
			try {
				// The finally block restores the user for any later login.
				assertTrue(get(stand, HttpClients.custom(), "Negotiate", new AdaptedSPNegoSchemeFactory(true), none).startsWith("401 "));
			} finally {
				user = "alice";
			}
		}
	}
}
