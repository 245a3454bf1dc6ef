package com.ibm.team.repository.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import stubs.TeamServerStandIn;

/** HttpClient 4 sockets, SSLUtils and TransportUtils against the stand-in. */
public class HttpClient4Test {

	public interface IEcho {
	}

	/**
	 * Holds back every request to a path ending in /slow until stop() counts it down or 20 seconds
	 * pass.
	 */
	static final CountDownLatch release = new CountDownLatch(1);

	/** Echoes method, user id, Accept-Language, TLS protocol, content type and body; "slow" waits until released. */
	static final HttpHandler ECHO = (HttpExchange ex) -> {
		// Only /slow requests wait, so the cancel test can hold a request open while every other
		// path answers at once.
		if (ex.getRequestURI().getPath().endsWith("/slow")) {
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interrupted wait returns without sending any response.
				return;
			}
		}
		// Fields are joined by "|". The two get calls print a header's value list, such as
		// "[fr-CA]", or "null" when it is absent. A plain GET with no headers or body echoes
		// "GET|null|null|http|null|".
		String answer = ex.getRequestMethod() + "|" + ex.getRequestHeaders().get("X-com-ibm-team-userid") + "|"
				+ ex.getRequestHeaders().get("Accept-Language") + "|"
				+ (ex instanceof HttpsExchange ? ((HttpsExchange) ex).getSSLSession().getProtocol() : "http") + "|"
				+ ex.getRequestHeaders().getFirst("Content-Type") + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	};

	/**
	 * One plain factory instance is registered for http in every client and used directly as the
	 * cancel test's factory.
	 */
	private static final InterruptableSocketFactory2 PLAIN = new InterruptableSocketFactory2();
	private static TeamServerStandIn plain, secure;
	private static String plainUrl, secureUrl;

	@BeforeClass
	public static void start() throws Exception {
		plain = new TeamServerStandIn(0, "/jazz/", false, false).addRestService(IEcho.class, ECHO, null);
		secure = new TeamServerStandIn(0, "/jazz/", true, false).addRestService(IEcho.class, ECHO, null);
		// Requests append a last segment such as "a" or "slow" to these service URLs.
		plainUrl = plain.getURL() + "service/" + IEcho.class.getName() + "/";
		secureUrl = secure.getURL() + "service/" + IEcho.class.getName() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		// Released before closing, so a handler still parked on /slow stops waiting instead of
		// holding for up to 20 seconds.
		release.countDown();
		plain.close();
		secure.close();
	}

	/**
	 * JUnit 4 makes a new instance for each test, so this map only holds the values saved before
	 * the current test.
	 */
	private final Map<String, String> saved = new HashMap<String, String>();

	@Before
	public void clearProperties() {
		// The four properties are saved and then cleared, so each test starts from SSLUtils
		// defaults whatever the JVM was launched with.
		for (String name : new String[] { SSLUtils.CLIENT_SSL_PROTOCOL_PROPERTY, SSLUtils.VALIDATE_CERTS_PROP,
				SSLUtils.USE_SECURE_TRUST_MANAGER_PROP, SSLUtils.USE_SECURE_HOSTNAME_VERIFIER_PROP }) {
			saved.put(name, System.getProperty(name));
			System.clearProperty(name);
		}
	}

	@After
	public void restoreProperties() {
		// Puts back each earlier value, or clears the property again if it was unset before the
		// test.
		saved.forEach((name, value) -> {
			if (value == null)
				System.clearProperty(name);
			else
				System.setProperty(name, value);
		});
	}

	private static CloseableHttpClient client(ConnectionSocketFactory https) {
		// Automatic retries are off, so a failed handshake or closed socket fails once. Validators
		// are then asked exactly once, which the counts of 1 below depend on.
		return HttpClients.custom().disableAutomaticRetries()
				.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PLAIN).register("https", https).build()))
				.build();
	}

	private static String execute(ConnectionSocketFactory https, HttpUriRequest request) throws IOException {
		// A new client per call, closed once the body is read, so no pooled connection or
		// handshake carries over from one call to the next.
		try (CloseableHttpClient client = client(https)) {
			return EntityUtils.toString(client.execute(request).getEntity());
		}
	}

	@Test
	public void plainAndTlsSocketsReachStandIn() throws Exception {
		// Accepts the untrusted certificate for the session but would reject a hostname mismatch.
		// Against localhost, which matches CN=localhost, no mismatch is raised, so the count stays
		// 0.
		HttpsTest.Validator validator = new HttpsTest.Validator(HttpsTest.SESSION, HttpsTest.REJECT);
		SecureInterruptableSocketFactory2 https = new SecureInterruptableSocketFactory2(validator);
		// The plain server answers over http whatever the https factory is.
		assertEquals("GET|null|null|http|null|", execute(https, new HttpGet(plainUrl + "a")));
		// With no protocol property set, the handshake is expected to settle on TLSv1.3.
		assertTrue(execute(https, new HttpGet(secureUrl + "a")).startsWith("GET|null|null|TLSv1.3|"));
		// The factory keeps the server's certificate chain from its last handshake. Entry 0 is the
		// server's own certificate.
		assertEquals("CN=localhost", https.getLastKnownServerCertificatePath()[0].getSubjectX500Principal().getName());
		assertEquals(0, validator.mismatchAsked.size());
	}

	@Test
	public void hostnameMismatchGoesToValidator() throws Exception {
		// Same server reached by address, so its CN=localhost certificate no longer matches the
		// host name.
		String url = secureUrl.replace("localhost", "127.0.0.1") + "a";
		try {
			// Trusting every certificate does not cover the name check: without a validator the
			// mismatch still ends in SSLException.
			execute(new SecureInterruptableSocketFactory2(SSLUtils.getTrustingTrustManager()), new HttpGet(url));
			fail("mismatch without a validator, yet the request went through");
		} catch (SSLException expected) {
		}
		HttpsTest.Validator reject = new HttpsTest.Validator(HttpsTest.SESSION, HttpsTest.REJECT);
		try {
			execute(new SecureInterruptableSocketFactory2(reject), new HttpGet(url));
			fail("mismatch rejected, yet the request went through");
		} catch (SSLException expected) {
		}
		// One call and no retries, so the rejecting validator is asked exactly once.
		assertEquals(1, reject.mismatchAsked.size());
		// Accepting the mismatch for the session lets the same request through.
		HttpsTest.Validator session = new HttpsTest.Validator(HttpsTest.SESSION, HttpsTest.SESSION);
		assertTrue(execute(new SecureInterruptableSocketFactory2(session), new HttpGet(url)).startsWith("GET|"));
		assertEquals(1, session.mismatchAsked.size());
		// A fresh validator that would reject is never asked, because the previous step's session
		// acceptance still covers this certificate and host.
		HttpsTest.Validator later = new HttpsTest.Validator(HttpsTest.SESSION, HttpsTest.REJECT);
		assertTrue(execute(new SecureInterruptableSocketFactory2(later), new HttpGet(url)).startsWith("GET|"));
		assertEquals(0, later.mismatchAsked.size());
	}

	@Test
	public void closingThreadSocketEndsBlockedRequest() throws Exception {
		// A one-slot array carries the worker thread's exception out of the lambda.
		Throwable[] failure = new Throwable[1];
		Thread caller = new Thread(() -> {
			try {
				execute(PLAIN, new HttpGet(plainUrl + "slow"));
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		caller.start();
		Socket socket = null;
		// Polls every 20 ms, for up to 10 s, until a socket is registered for the caller thread,
		// which happens once its /slow request has connected.
		for (long end = System.currentTimeMillis() + 10000; socket == null && System.currentTimeMillis() < end; Thread.sleep(20))
			socket = InterruptableSocket2.getSocketForThread(caller);
		// An instanceof check also fails on null, so this catches both a timeout and a socket of
		// another type.
		assertTrue(socket instanceof InterruptableSocket2);
		// Timing starts at the close. The blocked read must end within 2 s, far sooner than the
		// handler's 20-second release.
		long closed = System.currentTimeMillis();
		socket.close();
		caller.join(5000);
		assertTrue("request still blocked", !caller.isAlive() && System.currentTimeMillis() - closed < 2000);
		// The message shows what the thread actually threw when it is not an IOException.
		assertTrue(String.valueOf(failure[0]), failure[0] instanceof IOException);
	}

	@Test
	public void sslContextProtocolFollowsProperty() throws Exception {
		// With the property cleared, the context uses TLSv1.3.
		assertEquals("TLSv1.3", SSLUtils.createSSLContext().getProtocol());
		System.setProperty(SSLUtils.CLIENT_SSL_PROTOCOL_PROPERTY, "TLSv1.2");
		assertEquals("TLSv1.2", SSLUtils.createSSLContext().getProtocol());
		System.setProperty(SSLUtils.VALIDATE_CERTS_PROP, "false");
		assertTrue(execute(SSLUtils.createSocketFactory(), new HttpGet(secureUrl + "a")).startsWith("GET|null|null|TLSv1.2|"));
		// An unknown protocol name is expected to make createSSLContext throw an unchecked
		// exception.
		System.setProperty(SSLUtils.CLIENT_SSL_PROTOCOL_PROPERTY, "NoSuchProtocol");
		try {
			SSLUtils.createSSLContext();
			fail("an unknown protocol made a context");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void socketFactoryAndVerifiersFollowValidationProperties() throws Exception {
		// The address form of the URL gives a certificate that is both untrusted and mismatched.
		String mismatched = secureUrl.replace("localhost", "127.0.0.1") + "a";
		// not validating: untrusted and mismatched certificate pass
		System.setProperty(SSLUtils.VALIDATE_CERTS_PROP, "false");
		assertTrue(execute(SSLUtils.createSocketFactory(), new HttpGet(mismatched)).startsWith("GET|"));
		// A raw handshake made while validation is off. Its session is reused below to test the
		// verifier on different host names.
		SSLSocket socket = (SSLSocket) SSLUtils.createSSLContext().getSocketFactory().createSocket("localhost", secure.getPort());
		socket.startHandshake();
		// With validation off, the default verifier accepts any host name.
		assertTrue(SSLUtils.getDefaultHostnameVerifier2().verify("127.0.0.1", socket.getSession()));

		// validating by default
		System.clearProperty(SSLUtils.VALIDATE_CERTS_PROP);
		// The same factory call now fails, so the property is read each time a factory is built,
		// not once.
		try {
			execute(SSLUtils.createSocketFactory(), new HttpGet(secureUrl + "a"));
			fail("untrusted certificate passed while validating");
		} catch (SSLException expected) {
		}
		// The same session's CN=localhost certificate fails for the address and passes for
		// localhost.
		assertTrue(!SSLUtils.getDefaultHostnameVerifier2().verify("127.0.0.1", socket.getSession()));
		assertTrue(SSLUtils.getDefaultHostnameVerifier2().verify("localhost", socket.getSession()));

		// the trust manager property overrides validation; the hostname verifier still checks
		System.setProperty(SSLUtils.USE_SECURE_TRUST_MANAGER_PROP, "false");
		// Turning off the secure trust manager lets the untrusted certificate through even while
		// validation stays on.
		assertTrue(execute(SSLUtils.createSocketFactory(), new HttpGet(secureUrl + "a")).startsWith("GET|"));
		try {
			// The host name is still checked, so the address form fails.
			execute(SSLUtils.createSocketFactory(), new HttpGet(mismatched));
			fail("mismatched host passed the secure hostname verifier");
		} catch (SSLException expected) {
		}
		socket.close();
	}

	@Test
	public void transportUtilsHeadersAndBufferedEntity() throws Exception {
		// The default locale is saved and restored in finally, so fr-CA does not leak into other
		// tests.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("fr", "CA"));
			HttpPost post = new HttpPost(plainUrl + "a");
			// The user id is form-encoded into the header: the space becomes "+" and "@" becomes
			// "%40", as the expected echo shows.
			TransportUtils.addUseridHeader("bob smith@example", post);
			// The preset "en" is replaced by the default locale, fr-CA, so the echo shows only
			// "[fr-CA]".
			post.setHeader("Accept-Language", "en");
			TransportUtils.setAcceptLanguageHeader(post);
			// A length of -1 leaves the size unknown. The entity must still be repeatable, because
			// the same post is sent twice.
			HttpEntity entity = TransportUtils.createHttpEntity(new ByteArrayInputStream("body é".getBytes(StandardCharsets.UTF_8)), -1,
					"text/plain; charset=UTF-8");
			post.setEntity(entity);
			assertTrue(entity.isRepeatable());
			String expected = "POST|[bob+smith%40example]|[fr-CA]|http|text/plain; charset=UTF-8|body é";
			// The first send reads the body once; the second must still produce the identical
			// echo.
			assertEquals(expected, execute(PLAIN, post));
			assertEquals(expected, execute(PLAIN, post));

			HttpGet get = new HttpGet(plainUrl + "a");
			// A null user id adds no header, so the echo shows "null" in that field.
			TransportUtils.addUseridHeader(null, get);
			assertEquals("GET|null|null|http|null|", execute(PLAIN, get));
			// An empty content type gives an entity with no content type at all.
			assertNull(TransportUtils.createHttpEntity(new ByteArrayInputStream(new byte[0]), 0, "").getContentType());
		} finally {
			// Restores the default locale even if an assertion fails above.
			Locale.setDefault(locale);
		}
	}
}
