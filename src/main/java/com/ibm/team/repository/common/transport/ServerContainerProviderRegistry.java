/*
 * Wraps each IServerContainerProvider that java.util.ServiceLoader finds in a small descriptor
 * holding that provider. The singleton INSTANCE keeps no state.
 */
package com.ibm.team.repository.common.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import com.ibm.team.repository.common.IServerContainerProvider;

/**
 * Finds the server container providers on the class path through java.util.ServiceLoader.
 */
public final class ServerContainerProviderRegistry {

	public static final ServerContainerProviderRegistry INSTANCE = new ServerContainerProviderRegistry();

	private ServerContainerProviderRegistry() {
	}

	/**
	 * @return one descriptor per provider found
	 */
	public List<IServerContainerDescriptor> getDescriptors() {
		List<IServerContainerDescriptor> result = new ArrayList<IServerContainerDescriptor>();
		// ServiceLoader.load does a fresh lookup with the thread context class loader on each
		// call, so every getDescriptors call instantiates the providers anew and returns a new
		// list, which is empty when none is found.
		for (IServerContainerProvider provider : ServiceLoader.load(IServerContainerProvider.class)) {
			result.add(new Descriptor(provider));
		}
		return result;
	}

	private static final class Descriptor implements IServerContainerDescriptor {

		private final IServerContainerProvider provider;

		Descriptor(IServerContainerProvider provider) {
			this.provider = provider;
		}

		public IServerContainerProvider getProvider() {
			return provider;
		}
	}
}
