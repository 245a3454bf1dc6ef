package com.ibm.team.repository.transport.auth;

import java.util.IllegalFormatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Traces method entry, exit and inner steps of a class over commons-logging. enter, leave and
 * trace log at TRACE level, debug at DEBUG level. Messages are String.format patterns, formatted
 * only when the level is enabled and arguments are given.
 */
public class Tracer {

	private final Log log;

	public Tracer(Class<?> clazz) {
		log = LogFactory.getLog(clazz);
	}

	public void enter(String fmt, Object... args) {
		if (log.isTraceEnabled())
			log.trace("ENTER " + format(fmt, args)); //$NON-NLS-1$
	}

	public void leave(String name) {
		if (log.isTraceEnabled())
			log.trace("LEAVE " + name); //$NON-NLS-1$
	}

	public void trace(String fmt, Object... args) {
		if (log.isTraceEnabled())
			log.trace(format(fmt, args));
	}

	public void debug(String fmt, Object... args) {
		if (log.isDebugEnabled())
			log.debug(format(fmt, args));
	}

	/**
	 * A pattern that does not fit its arguments is logged as it is rather than failing the
	 * traced call.
	 */
	private static String format(String fmt, Object[] args) {
		if (fmt == null || args == null || args.length == 0)
			return fmt;
		try {
			return String.format(fmt, args);
		} catch (IllegalFormatException e) {
			return fmt;
		}
	}
}
