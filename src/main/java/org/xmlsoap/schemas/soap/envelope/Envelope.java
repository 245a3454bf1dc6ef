/*
 * Holds the body of a demarshalled reply envelope, fixed at construction.
 */
package org.xmlsoap.schemas.soap.envelope;

/**
 * A demarshalled reply envelope.
 */
public class Envelope {

	private final Body body;

	public Envelope(Body body) {
		this.body = body;
	}

	public Body getBody() {
		return body;
	}
}
