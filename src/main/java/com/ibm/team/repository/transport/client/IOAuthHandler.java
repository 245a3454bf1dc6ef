package com.ibm.team.repository.transport.client;

import org.eclipse.core.runtime.IStatus;

/**
 * Lets the user (or a program) authorize an OAuth request token when the server asks for it.
 */
public interface IOAuthHandler {

	/**
	 * The outcome of an authorization.
	 */
	public interface IResponse {

		/**
		 * @return the URL to call with the authorized token, or null when nothing was authorized
		 */
		public String getCallbackURL();

		/**
		 * @return the status of the authorization; an error status carries the reason
		 */
		public IStatus getStatus();
	}

	/**
	 * @param uri the authorization URI the server sent
	 * @return the outcome, or null when the authorization could not be done
	 */
	public IResponse authorize(String uri);
}
