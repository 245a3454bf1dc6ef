/*
 * Carries content for a URI with its stream, size, type and modification time. The URI is fixed at
 * construction, and each setter returns this so calls chain, e.g. new
 * TeamContent(uri).setSize(10).setContentType(type).
 */
package com.ibm.team.repository.common.transport;

import java.io.InputStream;
import java.sql.Timestamp;

/**
 * Content of a content service: a stream with its URI, size, type and modification time.
 */
public class TeamContent {

	private final String uri;

	private InputStream inputStream;

	/**
	 * Zero until setSize is called; the int type bounds it at Integer.MAX_VALUE.
	 */
	private int size;

	private String contentType;

	private Timestamp lastModified;

	public TeamContent(String uri) {
		this.uri = uri;
	}

	public TeamContent setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		return this;
	}

	public TeamContent setSize(int size) {
		this.size = size;
		return this;
	}

	public TeamContent setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public TeamContent setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
		return this;
	}

	public String getURI() {
		return uri;
	}

	public int getSize() {
		return size;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getContentType() {
		return contentType;
	}

	public Timestamp getLastModified() {
		return lastModified;
	}
}
