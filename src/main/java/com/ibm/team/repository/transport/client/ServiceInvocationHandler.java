package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.AbstractTeamService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * The invocation handler of a service proxy: each call goes to the service's invoke.
 */
public class ServiceInvocationHandler implements InvocationHandler {

	private final AbstractTeamService service;

	public ServiceInvocationHandler(AbstractTeamService service) {
		if (service == null)
			throw new IllegalArgumentException("service must not be null"); //$NON-NLS-1$
		this.service = service;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return service.invoke(proxy, method, args);
	}
}
