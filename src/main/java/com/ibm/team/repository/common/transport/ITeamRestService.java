package com.ibm.team.repository.common.transport;

/**
 * Marker of services reached through REST connections.
 */
public interface ITeamRestService {
}
