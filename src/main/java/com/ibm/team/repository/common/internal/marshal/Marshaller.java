package com.ibm.team.repository.common.internal.marshal;

import java.io.InputStream;

/**
 * Reads a marshalled document back into an object.
 */
public interface Marshaller {

	/**
	 * Reads the document the stream holds.
	 *
	 * @param in the document
	 * @return the object the document stands for
	 * @throws MarshallingException when the document cannot be read
	 */
	Object demarshalInputStreamToObject(InputStream in) throws MarshallingException;
}
