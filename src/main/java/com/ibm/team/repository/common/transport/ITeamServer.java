package com.ibm.team.repository.common.transport;

import java.util.List;

/**
 * A team server: its location, credentials, configuration and services.
 */
public interface ITeamServer {

	String getRepositoryURL();

	void setRepositoryURL(String url);

	void setCredentials(String userid, String password);

	String getUserid();

	TeamServerConfiguration getConfiguration();

	void setConfiguration(TeamServerConfiguration configuration);

	/**
	 * @return the service of the given interface, created on first use
	 */
	ITeamService getService(Class<?> serviceClass, String version);

	/**
	 * @return the service already created for the given interface name, or null
	 */
	ITeamService getServiceByName(String serviceName);

	ITeamService createTeamService(Class<?> serviceClass, Object impl, String version,
			List<ComponentConfiguration> componentConfigurations);
}
