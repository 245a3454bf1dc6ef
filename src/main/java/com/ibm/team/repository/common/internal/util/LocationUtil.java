/*
 * Converts between URL-encoded text and Java strings in UTF-8, both for single values and for
 * whole query strings. parseQueryParameters splits a raw query into an ordered map from each
 * decoded name to its decoded values. queryString goes the other way: it encodes each name=value
 * pair and skips excluded names, null arrays and null values.
 */
package com.ibm.team.repository.common.internal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * URL encoding and query string helpers (UTF-8).
 */
public final class LocationUtil {

	private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

	private LocationUtil() {
	}

	public static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, UTF8);
	}

	public static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, UTF8);
	}

	/**
	 * @param rawQuery
	 *            an encoded query string without the leading '?', may be null
	 * @return the decoded parameters in their order; a repeated name collects its values
	 */
	public static Map<String, String[]> parseQueryParameters(String rawQuery) {
		// Values are gathered in lists so that a repeated name appends in arrival order, and the
		// LinkedHashMap keeps names in order of first appearance, e.g. "a=1&b=2&a=3" gives
		// a→[1,3], b→[2].
		Map<String, List<String>> collected = new LinkedHashMap<String, List<String>>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) { //$NON-NLS-1$
				if (pair.isEmpty()) {
					continue;
				}
				// Only the first '=' splits the pair, so "k=a=b" gives name "k" and value "a=b",
				// and a bare "flag" gets the value "".
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1); //$NON-NLS-1$
				// Decoding comes after splitting so that an encoded %26 or %3D inside a name or
				// value does not act as a separator. URLDecoder also turns '+' into a space and
				// throws IllegalArgumentException on a malformed escape such as "%zz".
				name = URLDecoder.decode(name, StandardCharsets.UTF_8);
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
				collected.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> entry : collected.entrySet()) {
			result.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return result;
	}

	/**
	 * @return the encoded name=value pairs joined by '&amp;', leaving out the excluded names
	 */
	public static String queryString(Map<String, String[]> parameters, String[] excludedNames) {
		Set<String> excluded = new HashSet<String>();
		if (excludedNames != null) {
			excluded.addAll(Arrays.asList(excludedNames));
		}
		if (parameters == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			if (excluded.contains(entry.getKey()) || entry.getValue() == null) {
				continue;
			}
			String name = URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8);
			for (String value : entry.getValue()) {
				if (value == null) {
					continue;
				}
				// An '&' goes before every pair except the first one written, so skipped names or
				// null values never leave a leading or doubled separator.
				if (buf.length() > 0) {
					buf.append('&');
				}
				buf.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		}
		return buf.toString();
	}
}
