package com.ibm.team.repository.common;

import java.net.URI;
import java.net.URISyntaxException;

import com.ibm.team.repository.common.transport.HttpUtil;

/**
 * Immutable location of a resource: an absolute or relative URI string.
 */
public final class Location {

	private final String uri;

	private Location(String uri) {
		this.uri = uri;
	}

	/**
	 * @param uri an absolute or relative URI string
	 * @return the location of that URI
	 */
	public static Location location(String uri) {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		return new Location(uri);
	}

	/**
	 * Binds a location to a service: an absolute location is returned as is, a relative one is
	 * resolved against <code>repoUrl + "service/" + serviceBinding + "/"</code>.
	 */
	public static Location location(Location loc, String repoUrl, String serviceBinding) {
		if (loc == null) {
			throw new IllegalArgumentException("location must not be null"); //$NON-NLS-1$
		}
		if (loc.isAbsolute()) {
			return loc;
		}
		return new Location(repoUrl + "service/" + serviceBinding + "/" + HttpUtil.trimLeadingSlash(loc.uri)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private boolean isAbsolute() {
		try {
			return new URI(uri).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * @return the location as an absolute URI
	 * @throws IllegalStateException when the location is relative or malformed
	 */
	public URI toAbsoluteUri() {
		URI result;
		try {
			result = new URI(uri);
		} catch (URISyntaxException e) {
			throw new IllegalStateException("malformed location: " + uri, e); //$NON-NLS-1$
		}
		if (!result.isAbsolute()) {
			throw new IllegalStateException("relative location: " + uri); //$NON-NLS-1$
		}
		return result;
	}

	@Override
	public String toString() {
		return uri;
	}
}
