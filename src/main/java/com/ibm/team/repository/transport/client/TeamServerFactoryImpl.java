package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.IServerContainerProvider;
import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.IServerContainerDescriptor;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.ServerContainerProviderRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class TeamServerFactoryImpl {
    
    public static final TeamServerFactoryImpl INSTANCE = new TeamServerFactoryImpl();

    /**
     * URL prefix accepted as a local server.
     */
    public static final String URL_LOCAL = "local-server:/";
    
    /**
     * URL prefix for which a local server is started.
     */
    public static final String URL_LOCAL_PROXY = "local:/";
    
    /**
     * Valid internet URL.
     */
    public static final int URL_VALID = 0;
    
    /**
     * Unknown validation problem.
     */
    public static final int URL_INVALID_UNKNOWN = 1;
    
    /**
     * Some part of the protocol was invalid.
     */
    public static final int URL_INVALID_PROTOCOL = 2;
    
    /**
     * The hostname of the url was invalid.
     */
    public static final int URL_INVALID_HOST = 3;
    
    /**
     * Port number invalid.
     */
    public static final int URL_INVALID_PORT = 4;

    public static final String SERVER_PORT = System.getProperty("server.port","9080");
    public static final String SERVER_PORT_SECURE = System.getProperty("server.port.secure","9443");
    /**
     * Singleton.
     */
    private TeamServerFactoryImpl() {
    }
    
    public int validateURL(String urlString) {

        if (urlString == null)
            return URL_INVALID_UNKNOWN;
        
        if (urlString.length() == 0)
            return URL_INVALID_UNKNOWN;
        
        if (!urlString.endsWith("/"))
            urlString += "/";
        
        if (urlString.startsWith(URL_LOCAL))
            return URL_VALID;
        if (urlString.startsWith(URL_LOCAL_PROXY))
            return URL_VALID;

        URL url;
        
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return URL_INVALID_UNKNOWN; 
        }
        
        String urlProtocol = url.getProtocol();
        String urlHost = url.getHost();
        
        if (urlProtocol == null || urlProtocol.length() == 0) 
            return URL_INVALID_PROTOCOL;
            
        if (urlProtocol.equals("http") || urlProtocol.equals("https"))
            ; // handled below

        else
            return URL_INVALID_PROTOCOL;
        
        if (urlHost == null || urlHost.length() == 0)
            return URL_INVALID_HOST;
        
        return URL_VALID;
    }
    
    /**
     * Start the server containers found on the classpath.
     * @param secure whether the returned URL is the secure one.
     * @return A String containing the URL where the local back end is running.
     */
    public String startLocalServer(boolean secure) {
        List<IServerContainerDescriptor> descriptors = ServerContainerProviderRegistry.INSTANCE.getDescriptors();
        if (descriptors.isEmpty()) {
            throw new RuntimeException(
                    "No Server Container Descriptors were found on the classpath.  Please check that the Jetty bundles are included in your launch or packaging."); //$NON-NLS-1$
        }
        for (Iterator<IServerContainerDescriptor> iterator = descriptors
                .iterator(); iterator.hasNext();) {
            IServerContainerDescriptor descriptor = iterator.next();
            try {
                IServerContainerProvider provider = descriptor.getProvider();
                provider.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (secure)
            return "https://localhost:"+SERVER_PORT_SECURE+"/jazz/secure/";
        return "http://localhost:"+SERVER_PORT+"/jazz/";
    }

    public String startLocalServer() {
        return startLocalServer(false);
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
        if (validateURL(url) != URL_VALID)
            return null;

        if (!url.endsWith("/"))
            url = url + "/";

        if (url.startsWith(TeamServerFactoryImpl.URL_LOCAL_PROXY))
            url = startLocalServer(url.endsWith("/secure/"));
        
        return new RemoteTeamServer(url, handler);
    }
}
