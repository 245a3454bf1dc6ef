package com.ibm.team.repository.common.transport;

/**
 * Marker of the parameter objects of modelled REST services; their public fields are the parameters.
 */
public interface IParameterWrapper {
}
