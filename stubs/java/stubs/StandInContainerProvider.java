/*
 * STAND-IN: the server container that "local:/" starts (found through java.util.ServiceLoader). It
 * starts the team server stand-in's local instances on the server.port and server.port.secure ports.
 */
package stubs;

import com.ibm.team.repository.common.IServerContainerProvider;

public class StandInContainerProvider implements IServerContainerProvider {

	public void start() throws Exception {
		TeamServerStandIn.local(false);
		TeamServerStandIn.local(true);
	}
}
