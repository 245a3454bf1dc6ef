package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.ITeamServer;

/**
 * Wrapper for TeamServerFactoryImpl.
 */
public class TeamServerFactory {

    /**
     * Singleton instance of the team repository server factory
     */
    public static final TeamServerFactory INSTANCE = new TeamServerFactory();

    /**
     * URL prefix accepted as a local server.
     */
    public static final String URL_LOCAL = TeamServerFactoryImpl.URL_LOCAL; 

    /**
     * URL prefix for which a local server is started.
     */
    public static final String URL_LOCAL_PROXY = TeamServerFactoryImpl.URL_LOCAL_PROXY;

    /**
     * Valid internet URL.
     */
    public static final int URL_VALID = TeamServerFactoryImpl.URL_VALID;

    /**
     * Unknown validation problem.
     */
    public static final int URL_INVALID_UNKNOWN = TeamServerFactoryImpl.URL_INVALID_UNKNOWN;

    /**
     * Some part of the protocol was invalid.
     */
    public static final int URL_INVALID_PROTOCOL = TeamServerFactoryImpl.URL_INVALID_PROTOCOL;

    /**
     * The hostname of the url was invalid.
     */
    public static final int URL_INVALID_HOST = TeamServerFactoryImpl.URL_INVALID_HOST;

    /**
     * Port number invalid.
     */
    public static final int URL_INVALID_PORT = TeamServerFactoryImpl.URL_INVALID_PORT;

    public static String SERVER_PORT = TeamServerFactoryImpl.SERVER_PORT;

    /**
     * Constructor is private for singleton.
     */
    private TeamServerFactory() {
    }

    public int validateURL(String urlString) {
        return TeamServerFactoryImpl.INSTANCE.validateURL(urlString);
    }

    /**
     * Creates a TeamServer from a URL encapsulated in a String.
     * <p>
     * <code>url</code> is one of the local constants or a string containing a general URL in the form:
     * <pre>
     * protocol://hostname:port/context/path
     * </pre>
     * where <br>
     * <ul><li>protocol - is either http or https,</li>
     * <li> hostname - a valid host name or IP address on the network, </li>
     * <li> port - an optional number indicating the port to use.</li></ul>
     * A server certificate that the platform does not trust is rejected.
     *@param url See above.
     *@return TeamServer simple instance for this <code>url</code>. If the url could not be transformed into
     *       a valid TeamServer object, then <code>null</code> is returned.
     */
    public ITeamServer newTeamServerFromURL(String url) {
        return TeamServerFactoryImpl.INSTANCE.newTeamServerFromURL(url, null);
    }
    
    /**
     * Creates a TeamServer from a URL encapsulated in a String.
     * <p>
     * <code>url</code> is one of the local constants or a string containing a general URL in the form:
     * <pre>
     * protocol://hostname:port/context/path
     * </pre>
     * where <br>
     * <ul><li>protocol - is either http or https,</li>
     * <li> hostname - a valid host name or IP address on the network, </li>
     * <li> port - an optional number indicating the port to use.</li></ul>
     *@param url See above.
     *@param handler the certificate validator for the server.
     *@return TeamServer simple instance for this <code>url</code>. If the url could not be transformed into
     *       a valid TeamServer object, then <code>null</code> is returned.
     */
    public ITeamServer newTeamServerFromURL(String url, ICertificateValidator handler) {
        return TeamServerFactoryImpl.INSTANCE.newTeamServerFromURL(url, handler);
    }
}
