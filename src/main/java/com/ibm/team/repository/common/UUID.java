package com.ibm.team.repository.common;

/**
 * A random unique identifier.
 */
public final class UUID {

	private final String uuidValue;

	private UUID(String uuidValue) {
		this.uuidValue = uuidValue;
	}

	/**
	 * @return a new random identifier
	 */
	public static UUID generate() {
		return new UUID(java.util.UUID.randomUUID().toString());
	}

	/**
	 * @return the identifier as a string
	 */
	public String getUuidValue() {
		return uuidValue;
	}
}
