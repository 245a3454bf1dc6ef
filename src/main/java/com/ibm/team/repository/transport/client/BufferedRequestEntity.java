package com.ibm.team.repository.transport.client;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * A request body streamed from its input. The start of the input is kept in a buffer, so the body
 * can be sent again as long as no more than bufferSize bytes were read from the input.
 */
public class BufferedRequestEntity implements RequestEntity {

	private final InputStream in;
	private final int size;
	private final String contentType;
	private final int bufferSize;
	private boolean started = false;
	private long consumed = 0;

	/**
	 * @param in the content, best a BufferedInputStream with a buffer of bufferSize bytes
	 * @param size the content length, negative when unknown (sent chunked)
	 * @param contentType the content type, may be null
	 * @param bufferSize how many bytes can be sent again on a retry
	 * @param method the method that sends this entity (the entity does not need it)
	 */
	public BufferedRequestEntity(InputStream in, int size, String contentType, int bufferSize, HttpMethod method) {
		if (in == null)
			throw new IllegalArgumentException("in must not be null"); //$NON-NLS-1$
		if (bufferSize <= 0)
			throw new IllegalArgumentException("bufferSize must be positive"); //$NON-NLS-1$
		this.in = in.markSupported() ? in : new BufferedInputStream(in, bufferSize);
		this.size = size;
		this.contentType = contentType;
		this.bufferSize = bufferSize;
	}

	/**
	 * @return true while no more than bufferSize bytes have been read from the input
	 */
	public boolean canRepeat() {
		return consumed <= bufferSize;
	}

	public boolean isRepeatable() {
		return canRepeat();
	}

	public void writeRequest(OutputStream out) throws IOException {
		if (!started) {
			// One more than the buffer, because reaching the end right after bufferSize bytes
			// would otherwise drop the mark.
			in.mark(bufferSize + 1);
			started = true;
		} else {
			if (!canRepeat())
				throw new IOException("The request body cannot be sent again: more than " + bufferSize + " bytes were already sent."); //$NON-NLS-1$ //$NON-NLS-2$
			in.reset();
			consumed = 0;
		}
		long remaining = size < 0 ? Long.MAX_VALUE : size;
		byte[] buffer = new byte[4096];
		while (remaining > 0) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (n < 0)
				break;
			consumed += n;
			remaining -= n;
			out.write(buffer, 0, n);
		}
		if (size >= 0 && remaining > 0)
			throw new EOFException("The content ended after " + (size - remaining) + " of " + size + " bytes."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		out.flush();
	}

	public long getContentLength() {
		return size < 0 ? -1 : size;
	}

	public String getContentType() {
		return contentType;
	}
}
