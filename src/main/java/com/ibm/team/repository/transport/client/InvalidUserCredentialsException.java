package com.ibm.team.repository.transport.client;

/**
 * Thrown when the user has provided invalid user credentials when trying to
 * connect to the server. For example, providing invalid or expired user.
 */
public class InvalidUserCredentialsException extends AuthenticationException {

    private static final long serialVersionUID = 7315330292509695853L;

    /**
     * Unlike the certificate and Kerberos exceptions, this one attaches no
     * PermissionDeniedException cause.
     */
    public InvalidUserCredentialsException(String message, int statusCode) {
        super(message, statusCode);
    }

    public InvalidUserCredentialsException(String message) {
        super(message);
    }
}
