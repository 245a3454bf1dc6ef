package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.Reader;

/**
 * Reads objects from a serialized form.
 */
public interface IDeserializer2 {

	/** Makes deserializers; only JSON is supported. */
	Factory FACTORY = new Factory() {
		public IDeserializer2 newInstance(HttpUtil.MediaType mediaType, Object options) {
			if (mediaType != HttpUtil.MediaType.JSON)
				throw new IllegalArgumentException("unsupported media type: " + mediaType);
			return new JsonDeserializer();
		}
	};

	/**
	 * Reads an error body into the exception it describes.
	 *
	 * @param loader loads the exception class
	 * @param context not used by the JSON form
	 * @throws SerializeException when the body cannot be read
	 */
	Throwable deserializeException(Reader reader, ClassLoader loader, Object context) throws SerializeException;

	/**
	 * Makes a deserializer for a media type.
	 */
	interface Factory {
		IDeserializer2 newInstance(HttpUtil.MediaType mediaType, Object options);
	}
}
