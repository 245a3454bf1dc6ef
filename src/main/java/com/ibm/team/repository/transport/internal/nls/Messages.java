package com.ibm.team.repository.transport.internal.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the transport, read from the bundle
 * com.ibm.team.repository.transport.internal.nls.messages. A key that is missing (or a bundle
 * that cannot be found) gives the key itself.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.repository.transport.internal.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle BUNDLE = loadBundle();

	private Messages() {
	}

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * @return the text of a message shown for a server side failure
	 */
	public static String getServerString(String key) {
		return getString(key);
	}

	/**
	 * @return the text of a message of the client itself
	 */
	public static String getClientString(String key) {
		return getString(key);
	}

	private static String getString(String key) {
		if (key == null || BUNDLE == null)
			return key;
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
