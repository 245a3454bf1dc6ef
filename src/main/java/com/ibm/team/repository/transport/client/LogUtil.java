package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.transport.auth.Tracer;

/**
 * The debug log of the socket classes (a Tracer of the class).
 */
public class LogUtil extends Tracer {

	public LogUtil(Class<?> clazz) {
		super(clazz);
	}
}
