package com.ibm.team.repository.transport.client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A small commons-logging wrapper for the socket classes.
 */
public class LogUtil {

	private final Log log;

	public LogUtil(Class<?> clazz) {
		log = LogFactory.getLog(clazz);
	}

	public void debug(String message) {
		if (log.isDebugEnabled())
			log.debug(message);
	}
}
