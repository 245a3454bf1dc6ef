package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.PermissionDeniedException;

/**
 * Thrown when the user has (optionally) logged in a user's Certificate or
 * Smartcard and then tried to use a Teams API that tries to read information
 * from the server. For example logging in with a certificate with little or no
 * repository access.
 */
public class InvalidCertificateOrSmartcardException extends
        AuthenticationException {

    private static final long serialVersionUID = 2295561198549847130L;

    /**
     * The cause is always a new PermissionDeniedException with the same message, and e becomes
     * that exception's cause.
     */
    public InvalidCertificateOrSmartcardException(String message, Throwable e) {
        super(message, new PermissionDeniedException(message, e));
    }

    public InvalidCertificateOrSmartcardException(String message) {
        super(message, new PermissionDeniedException(message));
    }

}
