package com.ibm.team.repository.common.transport;

import java.net.URI;
import java.util.Locale;

/**
 * Helpers on the authority of URIs.
 */
public final class HostUtil {

	private HostUtil() {
	}

	/**
	 * @return whether both URIs have the same scheme, host (ignoring case) and port, a missing
	 *         port counting as the scheme's default
	 */
	public static boolean authorityEquivalent(URI a, URI b) {
		if (a == null || b == null) {
			return false;
		}
		String schemeA = lower(a.getScheme());
		String schemeB = lower(b.getScheme());
		if (schemeA == null ? schemeB != null : !schemeA.equals(schemeB)) {
			return false;
		}
		String hostA = lower(a.getHost());
		String hostB = lower(b.getHost());
		if (hostA == null ? hostB != null : !hostA.equals(hostB)) {
			return false;
		}
		return port(a.getPort(), schemeA) == port(b.getPort(), schemeB);
	}

	private static String lower(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}

	private static int port(int port, String scheme) {
		if (port != -1) {
			return port;
		}
		if ("http".equals(scheme)) { //$NON-NLS-1$
			return 80;
		}
		if ("https".equals(scheme)) { //$NON-NLS-1$
			return 443;
		}
		return -1;
	}
}
