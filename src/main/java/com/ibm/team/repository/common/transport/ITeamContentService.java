package com.ibm.team.repository.common.transport;

import java.io.IOException;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A service that reads and writes content by URI.
 */
public interface ITeamContentService {

	TeamContent get(String uri) throws TeamRepositoryException, IOException;

	void put(TeamContent content) throws TeamRepositoryException, IOException;
}
