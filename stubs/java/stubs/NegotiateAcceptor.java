/*
 * STAND-IN: the Negotiate (SPNEGO/Kerberos) login of the team server stand-in. It accepts the
 * client's token with the JDK's GSS API, as the service principal of a keytab that a real KDC issued.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

public class NegotiateAcceptor {

	private final Subject service;

	/** Logs the service principal in from its keytab. */
	public NegotiateAcceptor(String principal, String keytab) throws Exception {
		final Map<String, String> options = new HashMap<String, String>();
		options.put("useKeyTab", "true");
		options.put("keyTab", keytab);
		options.put("principal", principal);
		options.put("storeKey", "true");
		options.put("doNotPrompt", "true");
		options.put("isInitiator", "false");
		Configuration config = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		LoginContext context = new LoginContext("stand-in", new Subject(), null, config);
		context.login();
		service = context.getSubject();
	}

	/**
	 * The Kerberos name of the caller, or null after a Negotiate challenge. The exchange's
	 * "delegated" attribute tells whether the caller delegated its credentials.
	 */
	String accept(HttpExchange ex) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Negotiate ", 0, 10)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
			TeamServerStandIn.send(ex, 401, "text/plain", TeamServerStandIn.bytes("Negotiate login required"));
			return null;
		}
		final byte[] token = Base64.getDecoder().decode(auth.substring(10).trim());
		GSSContext context = Subject.doAs(service, (PrivilegedExceptionAction<GSSContext>) () -> {
			GSSManager manager = GSSManager.getInstance();
			Oid[] mechanisms = { new Oid("1.3.6.1.5.5.2"), new Oid("1.2.840.113554.1.2.2") };
			GSSContext accepting = manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, mechanisms, GSSCredential.ACCEPT_ONLY));
			accepting.acceptSecContext(token, 0, token.length);
			return accepting;
		});
		if (!context.isEstablished()) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
			TeamServerStandIn.send(ex, 401, "text/plain", TeamServerStandIn.bytes("Negotiate login failed"));
			return null;
		}
		ex.setAttribute("delegated", context.getCredDelegState());
		return context.getSrcName().toString();
	}
}
