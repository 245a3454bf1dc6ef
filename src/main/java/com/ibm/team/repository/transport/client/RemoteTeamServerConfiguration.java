package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.TeamServerConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Configuration object for a remote team server connection.
 */
public class RemoteTeamServerConfiguration implements TeamServerConfiguration
{
    private String url;
    private String userid;
    private String password;
    private int socketTimeout = 180000;

    // parts of the parsed URL
    private String urlHost;
    private String urlPath;
    private String urlProtocol;
    private int urlPort;

    /**
     * @return the password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password)
    {
        if (password == null)
        {
            throw new IllegalArgumentException("password must not be null"); //$NON-NLS-1$
        }
        this.password = password;
    }

    /**
     * @return the url
     */
    public String getURL()
    {
        return url;
    }

    /**
     * @return the host from the URL
     */
    public String getURLHost()
    {
        return urlHost;
    }

    /**
     * @return the port as specified in the URL, or -1 if none was specified
     */
    public int getURLPort()
    {
        // After a malformed URL this is 0, not -1.
        return urlPort;
    }

    /**
     * @return the protocol from the URL
     */
    public String getURLProtocol()
    {
        return urlProtocol;
    }

    /**
     * @return the path from the URL
     */
    public String getURLPath()
    {
        return urlPath;
    }

    /**
     * @param url the url to set
     */
    public void setURL(String url)
    {
        if (url == null)
        {
            throw new IllegalArgumentException("url must not be null"); //$NON-NLS-1$
        }
        // The stored URL always ends with a slash. For example, a path of /ccm becomes /ccm/.
        if (!url.endsWith("/")) //$NON-NLS-1$
        {
            url = url + '/';
        }
        this.url = url;

        // parse the URL into its parts
        urlHost = null;
        urlPath = null;
        urlProtocol = null;
        urlPort = 0;

        URL theURL;
        try
        {
            theURL = new URL(url);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL is still stored as the URL string but yields no parts.
            return;
        }
        urlHost = theURL.getHost();
        urlPath = theURL.getPath();
        urlProtocol = theURL.getProtocol();
        // Unlike RemoteTeamServer, no default port is filled in here.
        urlPort = theURL.getPort();
    }

    /**
     * @return the userid
     */
    public String getUserid()
    {
        return userid;
    }

    /**
     * @param userid the userid to set
     */
    public void setUserid(String userid)
    {
        if (userid == null)
        {
            throw new IllegalArgumentException("userid must not be null"); //$NON-NLS-1$
        }
        this.userid = userid;
    }

    /**
     * @return the socketTimeout
     */
    public int getSocketTimeout()
    {
        return socketTimeout;
    }

    /**
     * @param socketTimeout the socketTimeout to set
     */
    public void setSocketTimeout(int socketTimeout)
    {
        // Zero is accepted.
        if (socketTimeout < 0)
        {
            throw new IllegalArgumentException("argument must be >= 0"); //$NON-NLS-1$
        }
        this.socketTimeout = socketTimeout;
    }

}
