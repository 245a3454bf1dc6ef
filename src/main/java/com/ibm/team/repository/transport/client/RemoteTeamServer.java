package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.AbstractTeamServer;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.ICertificateValidator;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.TeamServerConfiguration;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.auth.Tracer;
import com.ibm.team.repository.transport.auth.TransportAuthUtil;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Team server reached over HTTP(S) through Commons HttpClient.
 */
public class RemoteTeamServer extends AbstractTeamServer {

	private static final String NLS_REMOTE_TEAM_SERVER_CLOSING_CONNECTIONS = "_NoId.RemoteTeamServer.ClosingConnections"; //$NON-NLS-1$

	/**
	 * Regex for one literal backslash: the Java string holds two backslashes, which the regex
	 * engine reads as one escaped backslash.
	 */
	private static final String BACK_SLASH_REGEXP = "\\\\"; //$NON-NLS-1$
	private static final String OS_NAME_PROP = "os.name"; //$NON-NLS-1$
	private static final String OS_WINDOWS = "WINDOWS"; //$NON-NLS-1$
	private static final String COMPUTER_NAME_EV = "ComputerName"; //$NON-NLS-1$
	
	/**
	 * Both stay null until ensureInitialized runs, and become null again after closeConnections.
	 */
	private MultiThreadedHttpConnectionManager connectionManager;
	private HttpClient httpClient;

	private String repoProtocol;
	private String repoHost;
	private int repoPort;
	private String repoPath;

	private AuthScope authScope;
	private final ICertificateValidator certificateValidator;

	private String proxyHost;
	/**
	 * -1 means no proxy port is set. Proxy credentials are applied only when the port is at least
	 * 1.
	 */
	private int proxyPort = -1;
	private String proxyUserName;
	private String proxyPassword;
	private AuthScope proxyAuthScope;

	/**
	 * Factory of the most recently built HTTPS configuration. It stays null until an HTTPS
	 * configuration exists, and getServerCertificatePath reads it.
	 */
	private SecureInterruptableSocketFactory secureSocketFactory;
	
	/**
	 * Holds one HostConfiguration per scheme, host and port. It is guarded by its own monitor
	 * rather than by this, and closeConnections empties it.
	 */
	private final Map<HostConfigurationLookup,HostConfiguration> hostConfigurations = new HashMap<HostConfigurationLookup,HostConfiguration>();

	// support OAuth based authentication
	private IOAuthHandler oauthHandler;
	
	/**
	 * Client certificate keys. When non-null, newly built HTTPS factories use them, and setting a
	 * user id and password clears them again.
	 */
	private KeyManager[] keyManagers;

	/**
	 * Kept in a static field so the logger with the raised level stays referenced. A
	 * java.util.logging logger that is no longer referenced can be collected and lose its level.
	 */
	private static final Logger HTTP_METHOD_DIRECTOR_LOGGER = Logger.getLogger("org.apache.commons.httpclient.HttpMethodDirector"); //$NON-NLS-1$

	static {
		/*
		 * Hide INFO messages from the HttpClient HttpMethodDirector.
		 */
		HTTP_METHOD_DIRECTOR_LOGGER.setLevel(Level.WARNING);
	}
	

	/** Tracer for this class. */
	private final static Tracer _tracer = new Tracer(RemoteTeamServer.class);

	/**
	 * Construct an instance of RemoteTeamServer.
	 * 
	 * @param urlString
	 *            URL string representing the location of the server.
	 */
	public RemoteTeamServer(final String urlString) {
        this(urlString, null);
    }
    
	/**
	 * Construct an instance of RemoteTeamServer.
	 * 
	 * @param urlString
	 *            URL string representing the location of the server.
	 * @param validator
	 *            ICertificateValidator allowing control over certificate validation failures. May be null.
	 */
    public RemoteTeamServer(String urlString, ICertificateValidator validator) {
        super(urlString);

        _tracer.enter(
                "RemoteTeamServer - url = %s", //$NON-NLS-1$
                urlString);

        try {
            // A malformed URL throws IllegalArgumentException here, so construction fails before
            // the validator is stored.
            setRepositoryURL(urlString);
            super.setConfiguration(new RemoteTeamServerConfiguration());

            certificateValidator = validator;
        } finally {
            _tracer.leave("RemoteTeamServer"); //$NON-NLS-1$
        }
    }

	/**
	 * Set the repository URL.
	 * 
	 * @param urlString
	 *            String containing the repository URL.
	 */
	@Override
	public void setRepositoryURL(final String urlString) {
		
		_tracer.enter("setRepositoryURL"); //$NON-NLS-1$

		try {
			super.setRepositoryURL(urlString);

			// Split up the URL
			URL url = null;

			try {
				// The URL constructor also rejects a missing or unknown protocol with
				// MalformedURLException, which is rethrown as IllegalArgumentException.
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				_tracer.trace(
						"RemoteTeamServer - throwing IAE: %s", //$NON-NLS-1$
						e.getMessage());

				throw new IllegalArgumentException(e);
			}

			repoProtocol = url.getProtocol();
			repoHost = url.getHost();
			repoPort = url.getPort();
			repoPath = url.getPath();

			// getPort is -1 when the URL names no port. For example, an https URL without a port
			// gets 443.
			if (-1 == repoPort) {
				repoPort = url.getDefaultPort();
			}

			_tracer.debug("repoProtocol: %s", repoProtocol); //$NON-NLS-1$
			_tracer.debug("repoHost: %s", repoHost); //$NON-NLS-1$
			_tracer.debug("repoPort: %d", repoPort); //$NON-NLS-1$
			_tracer.debug("repoPath: %s", repoPath); //$NON-NLS-1$

			if (repoProtocol == null) {
				throw new IllegalArgumentException();
			}
			if (repoHost == null) {
				throw new IllegalArgumentException();
			}
			// The port is still -1 only when the protocol defines no default port.
			if (-1 == repoPort) {
				throw new IllegalStateException("No port available or specified in repository URL"); //$NON-NLS-1$
			}

			// Server credentials apply to this host and port in any realm.
			authScope = new AuthScope(repoHost, repoPort, AuthScope.ANY_REALM);

			_tracer.debug("Credentials scope: %s", authScope); //$NON-NLS-1$
		} finally {
			_tracer.leave("setRepositoryURL"); //$NON-NLS-1$
		}
	}

	public static void saveSessionState() {
		// do nothing
	}

	/**
	 * Ensure the underlying HttpClient object has been initialized.
	 */
	private synchronized void ensureInitialized() {

		_tracer.enter("ensureInitialized"); //$NON-NLS-1$

		try {

			if (httpClient == null) {
				HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
				// Both limits are 1000, so the single repository host may use the whole pool.
				connectionManagerParams.setDefaultMaxConnectionsPerHost(1000);
				connectionManagerParams.setMaxTotalConnections(1000);
				// TCP should not wait to accumulate data
				connectionManagerParams.setTcpNoDelay(true);
				// a linger value of -1 disables SO_LINGER
				connectionManagerParams.setLinger(-1);
				// enable stale connection checking
				connectionManagerParams.setStaleCheckingEnabled(true);

				connectionManager = new MultiThreadedHttpConnectionManager();
				connectionManager.setParams(connectionManagerParams);

				// This puts the repository host into the cache, so later lookups for the same
				// scheme, host and port return this same object.
				HostConfiguration hostConfiguration = buildHostConfiguration(repoProtocol, repoHost, repoPort);
				Protocol protocol = hostConfiguration.getProtocol();
				// The field is re-read from the configuration because a cached configuration skips
				// the assignment inside buildHostConfiguration. For HTTP the field keeps its
				// previous value.
				if (protocol.getSocketFactory() instanceof SecureInterruptableSocketFactory) {
					secureSocketFactory = (SecureInterruptableSocketFactory) protocol.getSocketFactory();
				}
				
				// create HttpClient object to represent our connection manager
				httpClient = new HttpClient(connectionManager);
				httpClient.setHostConfiguration(hostConfiguration);
				httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

				_tracer.debug("Created new HttpClient"); //$NON-NLS-1$
				setProxy(); // Refresh all of the proxy parameters - required if credentials have
					// been set prior to creating the HttpClient
			}

		} finally {
			_tracer.leave("ensureInitialized"); //$NON-NLS-1$
		}
	}

	/**
	 * Retrieve a HostConfiguration object from our local collection. If one does not yet exist for
	 * the supplied host parameters, create one.
	 * 
	 * @param scheme
	 * @param hostname
	 * @param port
	 * @return the HostConfiguration
	 */
	HostConfiguration buildHostConfiguration(final String scheme, final String hostname, final int port) {

		_tracer.enter(
				"buildHostConfiguration - scheme: %s, hostname: %s, port: %d", //$NON-NLS-1$
				scheme,
				hostname,
				port);

		try {
			// port will be normalized during HostConfigurationLookup object creation.
			HostConfigurationLookup lookup = new HostConfigurationLookup(scheme, hostname, port);

			// The lock is the map itself, not this, because this method is not synchronized;
			// setProxy and closeConnections take the same lock.
			synchronized (hostConfigurations) {

				HostConfiguration config = hostConfigurations.get(lookup);

				if (null == config) {
					// Create a new HostConfiguration for this URL
					config = new HostConfiguration();
					// have to create a new protocol specific to the URL
					Protocol protocol = null;
					// Any scheme other than https, compared case-insensitively, gets a plain HTTP
					// protocol.
					if ("https".equalsIgnoreCase(scheme)) //$NON-NLS-1$
					{
						ProtocolSocketFactory ssf;
						if(keyManagers==null){
							// The new factory replaces the one getServerCertificatePath reports.
							// Key managers are read only here, when a configuration is first
							// built.
							ssf = secureSocketFactory = new SecureInterruptableSocketFactory(certificateValidator);
						}else{
							ssf = secureSocketFactory = new SecureInterruptableSocketFactory(keyManagers, certificateValidator);						
						}
						
						// 443 and 80 are only the protocol defaults; setHost below uses the port
						// passed in.
						protocol = new Protocol("https", ssf, 443); //$NON-NLS-1$
						_tracer.debug("Created HTTPS Protocol object"); //$NON-NLS-1$
					} else {
						protocol = new Protocol("http", new InterruptableSocketFactory(), 80); //$NON-NLS-1$
						_tracer.debug("Created HTTP Protocol object"); //$NON-NLS-1$
					}
					config.setHost(hostname, port, protocol);
					// apply our proxy settings
					updateHostConfigProxy(config);
					// save our configuration for future reference
					hostConfigurations.put(lookup, config);
				}
				return config;
			}
		} finally {
			_tracer.leave("buildHostConfiguration"); //$NON-NLS-1$
		}
	}

	public synchronized void loadPrefs() {
		// do nothing
	}

	@Override
	public void setCredentials(final String userid, final String password) {
		super.setCredentials(userid, password);
		
		_tracer.enter("setCredentials"); //$NON-NLS-1$

		try {
			// When switching from certificate to password login, the cached HTTPS factories still
			// hold the key managers, so connections are closed and rebuilt without them.
			if (keyManagers!=null){
				keyManagers = null;
				closeConnections();
			}
			ensureInitialized();

			TransportAuthUtil.setCredentials(httpClient, authScope, userid, password);
		} finally {
			_tracer.leave("setCredentials"); //$NON-NLS-1$
		}
	}
	
	public void setCredentials(KeyManager [] keyManagers){
		_tracer.enter("setCredentials(keyManagers)"); //$NON-NLS-1$
		try {
			// The order matters. Closing empties the cache, and ensureInitialized must run after
			// the assignment so the rebuilt HTTPS factory receives these key managers.
			closeConnections();
			this.keyManagers = keyManagers;
			ensureInitialized();
		} finally {
			_tracer.leave("setCredentials(keyManagers)"); //$NON-NLS-1$
		}
		
	}

	/**
	 * Get the HTTP credentials associated with this team server instance.
	 * 
	 * @return String [] containing username and password.
	 */
	@Deprecated
	public String[] getHttpCredentials() {

		_tracer.enter("getHttpCredentials"); //$NON-NLS-1$

		try {
			String[] cred = new String[2];
			// This guarantees httpClient is non-null before its state is read.
			ensureInitialized();
			UsernamePasswordCredentials up = (UsernamePasswordCredentials) httpClient.getState()
					.getCredentials(getAuthScope());
			// When nothing is stored for the repository scope, both entries stay null.
			if (null == up) {
				return cred;
			}
			cred[0] = up.getUserName();
			cred[1] = up.getPassword();
			// never hand out null values
			if (null == cred[0]) {
				cred[0] = ""; //$NON-NLS-1$
			}
			if (null == cred[1]) {
				cred[1] = ""; //$NON-NLS-1$
			}
			return cred;
		} finally {
			_tracer.leave("getHttpCredentials"); //$NON-NLS-1$
		}
	}

	/**
	 * Initialize the proxy credentials based on available information.
	 * 
	 * @param pUserName
	 * @param password
	 * @return NTCredentials on Windows, UsernamePasswordCredentials otherwise
	 */
	private static Credentials buildProxyCredentials(String pUserName, final String password) {

		_tracer.enter("buildProxyCredentials"); //$NON-NLS-1$

		try {
			Credentials c = null;
			// os.name is upper-cased so any Windows variant matches the prefix.
			String os = System.getProperty(OS_NAME_PROP).toUpperCase();
			if (os.startsWith(OS_WINDOWS)) {
				String domain = ""; //$NON-NLS-1$
				// a user name of the form DOMAIN\\user is split into domain and user
				String[] domainVsUser = pUserName.split(BACK_SLASH_REGEXP);
				// For example, a name with exactly one backslash gives domain and user. A name
				// with none or several keeps the whole string with an empty domain.
				if (domainVsUser.length == 2) {
					domain = domainVsUser[0];
					pUserName = domainVsUser[1];
				}
				// fall back to an empty host name if the computer name is not available
				String host = System.getenv(COMPUTER_NAME_EV);
				if (host == null) {
					host = ""; //$NON-NLS-1$
				}
				c = new NTCredentials(pUserName, password, host, domain);
				_tracer.debug("Using NTCredentials"); //$NON-NLS-1$
			} else {
				c = new UsernamePasswordCredentials(pUserName, password);
				_tracer.debug("Using UsernamePasswordCredentials"); //$NON-NLS-1$
			}
			return c;
		} finally {
			_tracer.leave("buildProxyCredentials"); //$NON-NLS-1$
		}
	}

	/**
	 * Apply the current internal proxy settings to a supplied HostConfiguration.
	 * 
	 * @param hostConfig
	 */
	void updateHostConfigProxy(HostConfiguration hostConfig) {

		_tracer.enter("updateHostConfigProxy"); //$NON-NLS-1$

		try {
			if (hostConfig == null) {
				_tracer.trace("updateHostConfigProxy - config == null"); //$NON-NLS-1$
				return;
			}

			// A null host turns the proxy off whatever port is set.
			if (null == proxyHost) {
				_tracer.debug("Clearing proxy info"); //$NON-NLS-1$
				hostConfig.setProxyHost(null);
			} else {
				_tracer.debug("Setting proxy info"); //$NON-NLS-1$
				hostConfig.setProxy(proxyHost, proxyPort);
			}
		} finally {
			_tracer.leave("updateHostConfigProxy"); //$NON-NLS-1$
		}
	}

	/**
	 * Apply the current proxy credentials to the supplied HttpState, or clear them.
	 * 
	 * @param state
	 */
	void updateProxyCredentials(HttpState state) {

		_tracer.enter("updateProxyCredentials"); //$NON-NLS-1$

		try {
			if (state == null) {
				_tracer.trace("updateProxyCredentials - state == null"); //$NON-NLS-1$
				return;
			}

			// This is the same test setProxy uses to create proxyAuthScope, so the scope is
			// non-null whenever this branch runs. A null user name means no proxy credentials.
			if (null != proxyHost && proxyPort >= 1 && null != proxyUserName) {
				Credentials proxyCredentials = buildProxyCredentials(proxyUserName, proxyPassword);
				state.setProxyCredentials(proxyAuthScope, proxyCredentials);
				_tracer.debug("Set proxy credentials on httpclient connection"); //$NON-NLS-1$
			} else {
				state.clearProxyCredentials();
				_tracer.debug("Cleared proxy credentials on httpclient connection"); //$NON-NLS-1$
			}
		} finally {
			_tracer.leave("updateProxyCredentials"); //$NON-NLS-1$
		}
	}

	/**
	 * Apply current internal proxy settings to the network connection.
	 */
	private void setProxy() {

		_tracer.enter("setProxy"); //$NON-NLS-1$

		try {
			// Every cached host configuration is updated, not only the repository one.
			synchronized (hostConfigurations) {
				for (Map.Entry<HostConfigurationLookup,HostConfiguration> entry : hostConfigurations.entrySet()) {
					HostConfiguration config = entry.getValue();
					updateHostConfigProxy(config);
				}
			}
			// Before the first ensureInitialized there is no client to update; ensureInitialized
			// calls this method again once the client exists.
			if (null != httpClient) {
				HttpState state = httpClient.getState();
				updateProxyCredentials(state);
			}
		} finally {
			_tracer.leave("setProxy"); //$NON-NLS-1$
		}
	}

	/**
	 * Set the HTTP proxy settings that will be used by the network connection.
	 * 
	 * @param host
	 *            String - Hostname of proxy.
	 * @param port
	 *            int - Port of proxy.
	 * @param userName
	 *            String - Username.
	 * @param password
	 *            String - Password.
	 * 
	 */
	public void setProxy(final String host, final int port, final String userName, final String password) {

		// The password is masked in the trace; only whether it is null shows.
		_tracer.enter(
				"setProxy() - host: %s - port: %d - userName: %s - password: %s", //$NON-NLS-1$
				host,
				port,
				userName,
				password == null ? null : "********"); //$NON-NLS-1$

		try {
			proxyHost = host;
			proxyPort = port;
			proxyUserName = userName;
			proxyPassword = password;

			if (null != proxyHost && proxyPort >= 1 && null != proxyUserName) {
				proxyAuthScope = new AuthScope(proxyHost, proxyPort);
			} else {
				proxyAuthScope = null;
			}

			setProxy();
		} finally {
			_tracer.leave("setProxy()"); //$NON-NLS-1$
		}
	}

	@Override
	public void setConfiguration(TeamServerConfiguration configuration) {
		super.setConfiguration(configuration);

		_tracer.enter("setConfiguration"); //$NON-NLS-1$

		try {
			ensureInitialized();
			// ensureInitialized guarantees connectionManager exists. The same timeout bounds both
			// connecting and waiting for data.
			HttpConnectionManagerParams connectionManagerParams = connectionManager.getParams();
			connectionManagerParams.setConnectionTimeout(configuration.getSocketTimeout());
			connectionManagerParams.setSoTimeout(configuration.getSocketTimeout());
			connectionManager.setParams(connectionManagerParams);
		} finally {
			_tracer.leave("setConfiguration"); //$NON-NLS-1$
		}
	}

	/**
	 * Generate an ITeamService implementation given an interface definition.
	 * 
	 * @param serviceClass
	 *            The ITeamService interface to be implemented.
	 * @param impl
	 *            Must be null for a remote server.
	 * @param version
	 *            The version of the client side component.
	 * @param componentConfigurations
	 *            The component configurations passed to the service.
	 * 
	 * @return A remote implementation of the provided interface.
	 */
	public ITeamService createTeamService(final Class<?> serviceClass, final Object impl, final String version,
			final List<ComponentConfiguration> componentConfigurations) {

		// Arguments are checked before tracing starts, so no matching leave is needed on these
		// throws.
		if (null == serviceClass) {
			throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS-1$
		}
		if (null != impl) {
			throw new IllegalArgumentException(NLS.bind("{0} implementation must be null", //$NON-NLS-1$
					serviceClass));
		}

		_tracer.enter("createTeamService"); //$NON-NLS-1$

		try {

			ITeamService retValue = null;
			ClassLoader serviceClassLoader = serviceClass.getClassLoader();

			// REST services get their own implementation. All other services also receive the
			// component configurations.
			if (ITeamRestService.class.isAssignableFrom(serviceClass)) {
				_tracer.debug(
						"creating RemoteTeamRestService from %s", //$NON-NLS-1$
						serviceClass.getName());

				retValue = new RemoteTeamRestService(this, serviceClass, serviceClassLoader, version);
			} else {
				_tracer.debug(
						"creating RemoteTeamService from %s", //$NON-NLS-1$
						serviceClass.getName());

				retValue = new RemoteTeamService(this, serviceClass, serviceClassLoader, version,
						componentConfigurations);
			}

			return retValue;

		} finally {
			_tracer.leave("createTeamService"); //$NON-NLS-1$
		}

	}

	/**
	 * Always null: a remote server has no local implementation, and createTeamService requires
	 * impl to be null.
	 */
	protected Object buildServiceImplementation(Class<?> serviceClass) {
		return null;
	}

	public boolean isLocal() {
		return false;
	}

	/**
	 * Close any active connection to the team server.
	 */
	public synchronized void closeConnections(boolean savePrefs) {

		_tracer.enter("closeConnections"); //$NON-NLS-1$

		try {
			if (connectionManager != null) {
				// the old connection manager is shut down in a background job
				final MultiThreadedHttpConnectionManager tempConnectionManager = connectionManager;

				// clear the reference before the job is queued, since the job may be delayed
				connectionManager = null;

				// The job holds its own reference, so the next ensureInitialized can build a fresh
				// manager while this one drains.
				Job closeJob = new Job(
						Messages.getClientString(NLS_REMOTE_TEAM_SERVER_CLOSING_CONNECTIONS)) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						// The idle timeout is in milliseconds, so connections idle longer than 1
						// ms are closed before shutdown.
						tempConnectionManager.closeIdleConnections(1);
						tempConnectionManager.deleteClosedConnections();
						tempConnectionManager.shutdown();
						return Status.OK_STATUS;
					}
				};

				_tracer.debug("creating job to close HttpConnectionManager"); //$NON-NLS-1$
				// write access rule, so write-access jobs wait until it is done
				closeJob.setRule(RepositoryJobSchedulingRule.getWriteAccessRule(getRepositoryURL()));
				closeJob.schedule();
			}
			// Cached configurations carry the old socket factories and key managers, so they are
			// dropped and rebuilt on next use.
			synchronized (hostConfigurations) {
				hostConfigurations.clear();
			}
			// A null client makes the next ensureInitialized create a new client and connection
			// manager.
			httpClient = null;
		} finally {
			_tracer.leave("closeConnections"); //$NON-NLS-1$
		}
	}
	
	public synchronized void closeConnections() {
		closeConnections(loadSessionState);
	}

	/**
	 * Retrieve the HttpClient associated with the current connection.
	 * 
	 * @return the HttpClient.
	 */
	public synchronized HttpClient getHttpClient() {
		ensureInitialized();

		return httpClient;
	}

	/**
	 * Retrieve the repository path associated with the current connection.
	 * 
	 * @return the repository path as a String.
	 */
	public String getRepositoryPath() {
		return repoPath;
	}

	/**
	 * Retrieve the authorization scope associated with the current connection.
	 * 
	 * @return the AuthScope object.
	 */
	public AuthScope getAuthScope() {
		return authScope;
	}

	/**
	 * Retrieve the proxy authorization scope associated with the current connection.
	 * 
	 * @return the AuthScope object.
	 */
	public AuthScope getProxyAuthScope() {
		return proxyAuthScope;
	}

	/**
	 * If this instance represents an SSL connection, return the certificate path for the server
	 * associated with the most recent successful new connection.
	 * 
	 * @return an array of X509Certificate representing the server certificate and any intermediate
	 *         certificates present in the certificate chain, or null if a connection has not yet
	 *         been successfully established.
	 * @see ProtocolSocketFactory#createSocket(String, int, java.net.InetAddress, int)
	 */
	public X509Certificate[] getServerCertificatePath() {
		// The field is read once into a local because buildHostConfiguration can replace it under
		// a different lock.
		SecureInterruptableSocketFactory factory = secureSocketFactory;
		if (factory == null) {
			return null;
		}
		return factory.getLastKnownServerCertificatePath();
	}

	/**
	 * Set the OAuth handler.
	 * 
	 * @param handler
	 *            the OAuth handler.
	 */
	public void setOAuthHandler(IOAuthHandler handler) {
		_tracer.enter(
				"setOAuthHandler - handler:%s", //$NON-NLS-1$
				handler);
		try {
			this.oauthHandler = handler;
		} finally {
			_tracer.leave("setOAuthHandler"); //$NON-NLS-1$
		}
	}

	/**
	 * Return the OAuth handler.
	 * 
	 * @return the OAuth handler.
	 */
	public IOAuthHandler getOAuthHandler() {
		return oauthHandler;
	}

	/**
	 * Key for a host configuration in our collection, made of scheme, hostname and port.
	 */
	private static final class HostConfigurationLookup {

		private final String scheme;
		private final String hostname;
		private final int port;

		public HostConfigurationLookup(final String scheme, final String hostname, final int port) {
			// Trimming rejects whitespace-only values as well as empty ones.
			if (null == scheme || 0 == scheme.trim().length()) {
				throw new IllegalArgumentException("scheme must not be null or empty"); //$NON-NLS-1$
			}
			if (null == hostname || 0 == hostname.trim().length()) {
				throw new IllegalArgumentException("hostname must not be null or empty"); //$NON-NLS-1$
			}

			this.scheme = scheme.trim();
			this.hostname = hostname.trim();

			// normalize the port number for purposes of hashCode and equals()
			if (port == -1) {
				_tracer.debug(
						"Normalizing port -1 for scheme %s", //$NON-NLS-1$
						scheme);

				// For example, (HTTPS, host, -1) and (https, host, 443) produce equal keys.
				if (this.scheme.toLowerCase(Locale.ENGLISH).equals("http")) //$NON-NLS-1$
				{
					this.port = 80;
				} else if (this.scheme.toLowerCase(Locale.ENGLISH).equals("https")) //$NON-NLS-1$
				{
					this.port = 443;
				} else {
					// Other schemes keep -1 as the port.
					_tracer.debug(
							"Unrecognized scheme %s - retaining port %d", //$NON-NLS-1$
							scheme,
							port);

					// default to the port we were given
					this.port = port;
				}
			} else {
				// port explicitly configured
				this.port = port;
			}

		}

		// scheme and hostname are compared case-insensitively
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Lower-casing uses Locale.ENGLISH, as equals does. A locale-sensitive lower-casing,
			// such as the Turkish dotless i, could make equal keys hash differently.
			result = prime * result + hostname.toLowerCase(Locale.ENGLISH).hashCode();
			result = prime * result + port;
			result = prime * result + scheme.toLowerCase(Locale.ENGLISH).hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// An exact class match is used; the class is final, so no subclass can appear.
			if (getClass() != obj.getClass()) {
				return false;
			}
			final HostConfigurationLookup other = (HostConfigurationLookup) obj;
			if (!hostname.toLowerCase(Locale.ENGLISH).equals(other.hostname.toLowerCase(Locale.ENGLISH))) {
				return false;
			}
			if (port != other.port) {
				return false;
			}
			if (!scheme.toLowerCase(Locale.ENGLISH).equals(other.scheme.toLowerCase(Locale.ENGLISH))) {
				return false;
			}
			return true;
		}

	}

}
