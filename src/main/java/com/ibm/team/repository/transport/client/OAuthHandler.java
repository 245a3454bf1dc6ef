package com.ibm.team.repository.transport.client;

import org.eclipse.core.runtime.IStatus;

/**
 * Base class for OAuth handlers.
 */
public abstract class OAuthHandler implements IOAuthHandler {

    public static class Response implements IResponse
    {
        private final String _callbackUri;
        private final IStatus _status;

        public Response(String callbackUri, IStatus status)
        {
            _callbackUri = callbackUri;
            _status = status;
        }

		@Override
		public String getCallbackURL() {
			return _callbackUri;
		}

		@Override
		public IStatus getStatus() {
			return _status;
		}

    }


    /**
     * Subclasses implement the authorization step for the given request URI.
     *
     * @param requestUri - URI to pass to callback
     * @return response holding the callback URL and the status
     */
    public abstract IResponse authorize(String requestUri);
}
