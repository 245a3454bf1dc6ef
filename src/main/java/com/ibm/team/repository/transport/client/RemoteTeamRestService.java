/*
 * Client-side ITeamService for a remote server that stores the server, service class, class loader
 * and version given at construction and returns them unchanged from its getters. Calls are not
 * dispatched through this object: it reports itself as not local, and getMethod and invoke throw
 * IllegalStateException. Callers reach the service through getImplementation, which returns the
 * TeamRestServiceClient built in the constructor.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.ITeamService;

import java.lang.reflect.Method;

public class RemoteTeamRestService implements ITeamService {

    private Class serviceClass;
    private ClassLoader classLoader;
    private String version;
    private RemoteTeamServer remoteTeamServer;
    private TeamRestServiceClient implementation;
    
    public RemoteTeamRestService (RemoteTeamServer remoteTeamServer, Class serviceClass, ClassLoader classLoader, String version) {
        this.remoteTeamServer = remoteTeamServer;
        this.classLoader = classLoader;
        this.serviceClass = serviceClass;
        this.version = version;
        
        // Built once per instance from the same server, class and loader; the version is kept here
        // only and is not passed to the client.
        implementation = new TeamRestServiceClient(remoteTeamServer, serviceClass, classLoader);
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.transport.ITeamService#getServer()
	 */
	public ITeamServer getServer() {
		return remoteTeamServer;
	}
	
	/* (non-Javadoc)
   * @see com.ibm.team.repository.common.transport.ITeamService#getVersion()
   */
  public String getVersion() {
    return version;
  }
	
    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.transport.ITeamService#getServiceClassLoader()
     */
    public ClassLoader getServiceClassLoader()
    {
        return classLoader;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.transport.ITeamService#getServiceClass()
     */
    public Class getServiceClass()
    {
        return serviceClass;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.transport.ITeamService#getImplementation()
     */
    public Object getImplementation()
    {
        return implementation;
    }

    public boolean isLocal() {
        return false;
    }

    /**
     * Reflective lookup is unsupported for this service, so any call throws.
     */
    public Method getMethod(String name) {
        throw new IllegalStateException();
    }

    /**
     * Like getMethod, this always throws.
     */
    public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
        throw new IllegalStateException();
    }
    
}
