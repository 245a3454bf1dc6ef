package com.ibm.team.repository.common.transport;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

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
		String scheme = lower(a.getScheme());
		return Objects.equals(scheme, lower(b.getScheme())) && Objects.equals(lower(a.getHost()), lower(b.getHost()))
				&& port(a.getPort(), scheme) == port(b.getPort(), scheme);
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
