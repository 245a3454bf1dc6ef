/*
 * Holds the service interface, its class loader and version for subclasses, and adds any given
 * component configurations to the shared registry on construction. getMethod finds an interface
 * method by name, and thrownAwayResult gives the default value of a return type.
 */
package com.ibm.team.repository.common.transport;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;

/**
 * Base of team services: keeps the service interface, its class loader and version.
 */
public abstract class AbstractTeamService implements ITeamService {

	private final Class<?> serviceClass;

	private final ClassLoader serviceClassLoader;

	private final String version;

	protected AbstractTeamService(Class<?> serviceClass, ClassLoader serviceClassLoader, String version,
			List<ComponentConfiguration> configurations) {
		this.serviceClass = serviceClass;
		this.serviceClassLoader = serviceClassLoader;
		this.version = version;
		if (configurations != null) {
			ComponentConfigurationRegistry.INSTANCE.addComponentConfigurations(configurations);
		}
	}

	public Class<?> getServiceClass() {
		return serviceClass;
	}

	public ClassLoader getServiceClassLoader() {
		return serviceClassLoader;
	}

	public String getVersion() {
		return version;
	}

	public Method getMethod(String name) {
		// getMethods includes inherited public methods in no set order, so with overloads
		// whichever comes first is returned.
		for (Method method : serviceClass.getMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * @return the default value of the given return type: zero, false, '\0' or null
	 */
	protected Object thrownAwayResult(Class<?> returnType) {
		if (returnType == null || !returnType.isPrimitive() || returnType == void.class) {
			return null;
		}
		// A one-element primitive array holds the type's default, so element 0 gives it boxed,
		// e.g. int.class yields 0.
		return Array.get(Array.newInstance(returnType, 1), 0);
	}
}
