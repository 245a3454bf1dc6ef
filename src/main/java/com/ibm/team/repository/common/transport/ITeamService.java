package com.ibm.team.repository.common.transport;

import java.lang.reflect.Method;

/**
 * A service of a team server, described by its interface.
 */
public interface ITeamService {

	Class<?> getServiceClass();

	ClassLoader getServiceClassLoader();

	String getVersion();

	/**
	 * @return the service interface's method of that name, or null
	 */
	Method getMethod(String name);

	Object invoke(Object proxy, Method method, Object[] args) throws Throwable;

	/**
	 * @return the object callers use to reach the service
	 */
	Object getImplementation();
}
