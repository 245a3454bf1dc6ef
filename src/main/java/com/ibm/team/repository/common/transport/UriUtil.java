package com.ibm.team.repository.common.transport;

import java.net.URI;

/**
 * Helpers on URI strings and paths.
 */
public final class UriUtil {

	private UriUtil() {
	}

	/**
	 * @return the string without one trailing '/'; null stays null
	 */
	public static String trimTrailingSlash(String s) {
		if (s != null && s.endsWith("/")) { //$NON-NLS-1$
			return s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * @return whether uri's path starts with prefix's path on whole segments
	 */
	public static boolean startsWithPath(URI prefix, URI uri) {
		return withTrailingSlash(uri.getPath()).startsWith(withTrailingSlash(prefix.getPath()));
	}

	private static String withTrailingSlash(String path) {
		if (path == null) {
			return "/"; //$NON-NLS-1$
		}
		return path.endsWith("/") ? path : path + '/'; //$NON-NLS-1$
	}
}
