/*
 * Registers a scheme named "bearer" with realm "jsa" so that HttpClient can accept a Bearer
 * challenge, but it never produces an Authorization header. It reports itself complete and not
 * connection based, and authenticate returns null.
 */
package com.ibm.team.repository.transport.client;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.AuthSchemeBase;
import org.apache.http.util.CharArrayBuffer;

public class BearerScheme extends AuthSchemeBase {
	private static final String JSA_REALM = "jsa";
	private static final String BEARER = "bearer";

	@Override
	public String getSchemeName() {
		return BEARER;
	}

	@Override
	public String getParameter(String name) {
		return null;
	}

	@Override
	public String getRealm() {
		return JSA_REALM;
	}

	@Override
	public boolean isConnectionBased() {
		return false;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	/**
	 * The empty body discards whatever the challenge carries, which is why getParameter returns
	 * null for any name.
	 */
	@Override
	protected void parseChallenge(CharArrayBuffer buffer, int beginIndex, int endIndex) throws MalformedChallengeException {
	}

	@Override
	public Header authenticate(Credentials credentials, HttpRequest request) throws org.apache.http.auth.AuthenticationException {
		return null;
	}
}
