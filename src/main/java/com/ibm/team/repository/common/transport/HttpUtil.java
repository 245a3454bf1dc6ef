package com.ibm.team.repository.common.transport;

import java.nio.charset.Charset;

/**
 * HTTP constants and helpers shared by client and server.
 */
public class HttpUtil {

	/**
	 * Character sets used on the wire; toString() is the charset name.
	 */
	public enum CharsetEncoding {
		UTF8("UTF-8"), //$NON-NLS-1$
		ISO8859("ISO-8859-1"); //$NON-NLS-1$

		private final String charsetName;

		private CharsetEncoding(String charsetName) {
			this.charsetName = charsetName;
		}

		public Charset toCharset() {
			return Charset.forName(charsetName);
		}

		@Override
		public String toString() {
			return charsetName;
		}
	}

	/**
	 * Media types used on the wire; toString() is the MIME type.
	 */
	public enum MediaType {
		XML("text/xml"), //$NON-NLS-1$
		JSON("application/json"), //$NON-NLS-1$
		FORM_URLENCODED("application/x-www-form-urlencoded"); //$NON-NLS-1$

		private final String mimeType;

		private MediaType(String mimeType) {
			this.mimeType = mimeType;
		}

		@Override
		public String toString() {
			return mimeType;
		}
	}

	protected HttpUtil() {
	}

	/**
	 * @return the string without one leading '/'; null stays null
	 */
	public static String trimLeadingSlash(String s) {
		if (s != null && s.startsWith("/")) { //$NON-NLS-1$
			return s.substring(1);
		}
		return s;
	}
}
