package com.ibm.team.repository.common;

/**
 * A server container that can be started.
 */
public interface IServerContainerProvider {

	/**
	 * Start the container.
	 */
	void start() throws Exception;
}
