package com.ibm.team.repository.common.internal.marshal.util;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.xmlsoap.schemas.soap.envelope.Fault;

/**
 * Rebuilds exceptions sent by the server.
 */
public final class MarshallerUtil {

	private static final Class<?>[][] SIGNATURES = { { String.class }, { String.class, Throwable.class }, { String.class, Throwable.class, int.class } };

	private MarshallerUtil() {
	}

	/**
	 * @return the exception the fault stands for, see {@link #newThrowable(String, String, ClassLoader)}
	 */
	public static Throwable decodeFault(Fault fault, ClassLoader loader) {
		return newThrowable(fault.getExceptionClass(), fault.getMessage(), loader);
	}

	/**
	 * Builds an exception of the named class, loaded with the loader (null for
	 * this class's loader) and checked to be a Throwable before it is
	 * instantiated. The constructors (String), (String,Throwable) and
	 * (String,Throwable,int) are tried in turn, with a null cause and status -1.
	 *
	 * @return the exception, or a TeamRepositoryException("class: message") when none can be built
	 */
	public static Throwable newThrowable(String className, String message, ClassLoader loader) {
		Object[][] arguments = { { message }, { message, null }, { message, null, Integer.valueOf(-1) } };
		try {
			Class<?> type = Class.forName(className, false, loader != null ? loader : MarshallerUtil.class.getClassLoader());
			if (Throwable.class.isAssignableFrom(type)) {
				for (int i = 0; i < SIGNATURES.length; i++) {
					try {
						return (Throwable) type.getConstructor(SIGNATURES[i]).newInstance(arguments[i]);
					} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
						// try the next constructor
					}
				}
			}
		} catch (ClassNotFoundException | RuntimeException | LinkageError e) {
			// not loadable: fall back below
		}
		return new TeamRepositoryException(className + ": " + message);
	}
}
