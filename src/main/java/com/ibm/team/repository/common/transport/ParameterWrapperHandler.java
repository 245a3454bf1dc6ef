package com.ibm.team.repository.common.transport;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Turns a parameter wrapper into a form-encoded query string.
 */
public final class ParameterWrapperHandler {

	private ParameterWrapperHandler() {
	}

	/**
	 * @param parameterType
	 *            the wrapper's declared type; its public non-static fields are the parameters
	 * @param wrapper
	 *            the parameter values, may be null
	 * @param isPost
	 *            whether the string is a POST body (the format is the same)
	 * @return name=value pairs sorted by name, URL-encoded in UTF-8 and joined by '&amp;'; "" for
	 *         a null wrapper
	 */
	public static String createQueryString(Class<?> parameterType, IParameterWrapper wrapper, boolean isPost) {
		if (wrapper == null) {
			return ""; //$NON-NLS-1$
		}
		List<Field> fields = new ArrayList<Field>();
		for (Field field : parameterType.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		fields.sort(Comparator.comparing(Field::getName));

		StringBuilder buf = new StringBuilder();
		for (Field field : fields) {
			Object value;
			try {
				value = field.get(wrapper);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("cannot read parameter " + field.getName(), e); //$NON-NLS-1$
			}
			if (value == null) {
				continue;
			}
			if (value.getClass().isArray()) {
				int length = Array.getLength(value);
				for (int i = 0; i < length; i++) {
					Object element = Array.get(value, i);
					if (element != null) {
						append(buf, field.getName(), element);
					}
				}
			} else {
				append(buf, field.getName(), value);
			}
		}
		return buf.toString();
	}

	private static void append(StringBuilder buf, String name, Object value) {
		if (buf.length() > 0) {
			buf.append('&');
		}
		buf.append(URLEncoder.encode(name, StandardCharsets.UTF_8));
		buf.append('=');
		buf.append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
	}
}
