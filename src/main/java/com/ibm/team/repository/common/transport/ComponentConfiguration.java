package com.ibm.team.repository.common.transport;

/**
 * The version of one client component, sent to the server.
 */
public class ComponentConfiguration {

	private final String id;

	private final String version;

	public ComponentConfiguration(String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}
}
