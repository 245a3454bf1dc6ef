package com.ibm.team.repository.common.internal.marshal;

import com.ibm.team.repository.common.internal.marshal.impl.ItemMarshaller;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;

/**
 * Hands out the shared, stateless marshallers.
 */
public class MarshalFactory {

	public static final MarshalFactory eINSTANCE = new MarshalFactory();

	private final WebServicesMarshaller webServicesMarshaller = new WebServicesMarshaller();
	private final ItemMarshaller itemMarshaller = new ItemMarshaller();

	private MarshalFactory() {
	}

	/**
	 * @param type the kind of marshaller
	 * @return a {@link WebServicesMarshaller} for WEB_SERVICES_LITERAL, an {@link ItemMarshaller} for EOBJECT_LITERAL
	 */
	public Marshaller getMarshaller(MarshallerType type) {
		switch (type) {
		case WEB_SERVICES_LITERAL:
			return webServicesMarshaller;
		case EOBJECT_LITERAL:
			return itemMarshaller;
		default:
			throw new IllegalArgumentException(String.valueOf(type));
		}
	}
}
