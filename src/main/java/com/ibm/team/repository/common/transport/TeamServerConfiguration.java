package com.ibm.team.repository.common.transport;

/**
 * Settings of a team server connection.
 */
public interface TeamServerConfiguration {

	/**
	 * @return the socket timeout in milliseconds
	 */
	int getSocketTimeout();
}
