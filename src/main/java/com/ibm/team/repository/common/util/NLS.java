package com.ibm.team.repository.common.util;

/**
 * Fills the {n} placeholders of a message with arguments. No quoting or number formatting
 * rules: each {n} becomes String.valueOf of argument n, and a {n} without an argument is left.
 */
public final class NLS {

	private NLS() {
	}

	public static String bind(String message, Object binding) {
		return format(message, new Object[] { binding });
	}

	public static String bind(String message, Object binding1, Object binding2) {
		return format(message, new Object[] { binding1, binding2 });
	}

	public static String bind(String message, Object binding1, Object binding2, Object binding3) {
		return format(message, new Object[] { binding1, binding2, binding3 });
	}

	/**
	 * The first binding fills {0}, the array fills {1}, {2}...
	 */
	public static String bind(String message, Object binding, Object[] bindings) {
		int count = bindings == null ? 0 : bindings.length;
		Object[] all = new Object[count + 1];
		all[0] = binding;
		if (count > 0) {
			System.arraycopy(bindings, 0, all, 1, count);
		}
		return format(message, all);
	}

	private static String format(String message, Object[] args) {
		if (message == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(message.length());
		int i = 0;
		int length = message.length();
		while (i < length) {
			char c = message.charAt(i);
			if (c == '{') {
				int close = message.indexOf('}', i + 1);
				if (close > i + 1) {
					String digits = message.substring(i + 1, close);
					if (isDigits(digits) && digits.length() < 10) {
						int index = Integer.parseInt(digits);
						if (index < args.length) {
							buf.append(String.valueOf(args[index]));
							i = close + 1;
							continue;
						}
					}
				}
			}
			buf.append(c);
			i++;
		}
		return buf.toString();
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
