package com.ibm.team.repository.common.internal.marshal;

/**
 * The kinds of marshaller {@link MarshalFactory} hands out.
 */
public enum MarshallerType {
	/** Service requests, responses and faults in envelopes. */
	WEB_SERVICES_LITERAL,
	/** A single model item. */
	EOBJECT_LITERAL
}
