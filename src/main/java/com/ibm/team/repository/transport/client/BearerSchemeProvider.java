/*
 * Hands HttpClient a new BearerScheme for each request; the context argument is not consulted.
 */
package com.ibm.team.repository.transport.client;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;

public class BearerSchemeProvider implements AuthSchemeProvider {

	@Override
	public AuthScheme create(HttpContext context) {
		return new BearerScheme();
	}

}
