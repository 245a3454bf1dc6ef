package com.ibm.team.repository.transport.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * A request body of known size that is read into memory on the first write, so a retry sends the
 * same bytes again.
 */
public class CachingRetryableRequestEntity implements RequestEntity {

	private final InputStream in;
	private final int size;
	private final String contentType;
	private byte[] content;

	/**
	 * @param in the content; exactly size bytes are read from it
	 * @param size the content length, at least 0
	 * @param contentType the content type, may be null
	 * @param method the method that sends this entity (the entity does not need it)
	 */
	public CachingRetryableRequestEntity(InputStream in, int size, String contentType, HttpMethod method) {
		if (in == null)
			throw new IllegalArgumentException("in must not be null"); //$NON-NLS-1$
		if (size < 0)
			throw new IllegalArgumentException("size must not be negative"); //$NON-NLS-1$
		this.in = in;
		this.size = size;
		this.contentType = contentType;
	}

	public boolean isRepeatable() {
		return true;
	}

	public void writeRequest(OutputStream out) throws IOException {
		if (content == null) {
			byte[] bytes = new byte[size];
			int read = 0;
			while (read < size) {
				int n = in.read(bytes, read, size - read);
				if (n < 0)
					throw new EOFException("The content ended after " + read + " of " + size + " bytes."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				read += n;
			}
			content = bytes;
		}
		out.write(content);
		out.flush();
	}

	public long getContentLength() {
		return size;
	}

	public String getContentType() {
		return contentType;
	}
}
