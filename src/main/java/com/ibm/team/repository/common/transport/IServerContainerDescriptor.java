package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.IServerContainerProvider;

/**
 * Describes a server container found on the class path.
 */
public interface IServerContainerDescriptor {

	IServerContainerProvider getProvider();
}
