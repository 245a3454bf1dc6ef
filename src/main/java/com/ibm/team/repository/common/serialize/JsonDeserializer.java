/*
 * Reads one JSON error object and builds a Throwable from its errorClass and optional errorMessage
 * through MarshallerUtil, using the given loader. Parse failures become SerializeException.
 */
package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;

import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the JSON error body {"errorClass":"pkg.SomeException","errorMessage":"text"}.
 */
final class JsonDeserializer implements IDeserializer2 {

	public Throwable deserializeException(Reader reader, ClassLoader loader, Object context) throws SerializeException {
		try {
			JSONTokener tokener = new JSONTokener(reader);
			JSONObject error = new JSONObject(tokener);
			// nextClean skips whitespace and returns 0 at end of input, so any non-whitespace
			// after the closing brace is rejected.
			if (tokener.nextClean() != 0)
				throw new SerializeException("text after the JSON error object", null);
			return MarshallerUtil.newThrowable(error.getString("errorClass"), error.optString("errorMessage", null), loader);
		} catch (JSONException e) {
			throw new SerializeException("cannot read the JSON error body: " + e.getMessage(), e);
		}
	}
}
