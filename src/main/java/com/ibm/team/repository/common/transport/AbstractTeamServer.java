package com.ibm.team.repository.common.transport;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;

/**
 * Base of team servers: keeps the URL, user id, configuration and the services by class name.
 */
public abstract class AbstractTeamServer implements ITeamServer {

	protected boolean loadSessionState;

	private String repositoryURL;

	private String userid;

	private TeamServerConfiguration configuration;

	private final Map<String, ITeamService> services = new HashMap<String, ITeamService>();

	protected AbstractTeamServer(String url) {
		this.repositoryURL = url;
	}

	public String getRepositoryURL() {
		return repositoryURL;
	}

	public void setRepositoryURL(String url) {
		this.repositoryURL = url;
	}

	/**
	 * Stores the user id; the password is not kept here.
	 */
	public void setCredentials(String userid, String password) {
		this.userid = userid;
	}

	public String getUserid() {
		return userid;
	}

	public TeamServerConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(TeamServerConfiguration configuration) {
		this.configuration = configuration;
	}

	public synchronized ITeamService getService(Class<?> serviceClass, String version) {
		String name = serviceClass.getName();
		ITeamService service = services.get(name);
		if (service == null) {
			service = createTeamService(serviceClass, buildServiceImplementation(serviceClass), version,
					ComponentConfigurationRegistry.INSTANCE.getComponentConfigurations());
			services.put(name, service);
		}
		return service;
	}

	public synchronized ITeamService getServiceByName(String serviceName) {
		return services.get(serviceName);
	}

	/**
	 * @return the implementation handed to createTeamService for the given service interface
	 */
	protected abstract Object buildServiceImplementation(Class<?> serviceClass);
}
