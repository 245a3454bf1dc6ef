package com.ibm.team.repository.common.transport;

/**
 * Marker of REST services whose methods take one parameter wrapper.
 */
public interface ITeamModelledRestService {
}
