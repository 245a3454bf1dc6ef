package com.ibm.team.repository.common.internal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.transport.ComponentConfiguration;

/**
 * The component configurations known to this process, by id.
 */
public final class ComponentConfigurationRegistry {

	public static final ComponentConfigurationRegistry INSTANCE = new ComponentConfigurationRegistry();

	private final Map<String, ComponentConfiguration> configurations = new LinkedHashMap<String, ComponentConfiguration>();

	private ComponentConfigurationRegistry() {
	}

	/**
	 * Adds the given configurations; a later one with the same id replaces the earlier.
	 */
	public synchronized void addComponentConfigurations(List<ComponentConfiguration> newConfigurations) {
		if (newConfigurations == null) {
			return;
		}
		for (ComponentConfiguration configuration : newConfigurations) {
			if (configuration != null) {
				configurations.put(configuration.getId(), configuration);
			}
		}
	}

	/**
	 * @return a copy of the registered configurations, or null when none are registered
	 */
	public synchronized List<ComponentConfiguration> getComponentConfigurations() {
		if (configurations.isEmpty()) {
			return null;
		}
		return new ArrayList<ComponentConfiguration>(configurations.values());
	}

	/**
	 * @return "id=version" of each configuration, joined by ','
	 */
	public static String formatConfigurationsForHttpHeader(List<ComponentConfiguration> configurations) {
		StringBuilder buf = new StringBuilder();
		if (configurations != null) {
			for (ComponentConfiguration configuration : configurations) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(configuration.getId()).append('=').append(configuration.getVersion());
			}
		}
		return buf.toString();
	}
}
