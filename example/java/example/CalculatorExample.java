package example;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.RemoteTeamServer;
import com.ibm.team.repository.transport.client.TeamServerFactory;

import stubs.TeamServerStandIn;

/**
 * Starts the team server stand-in with a calculator service, logs in, and adds the two numbers
 * given on the command line through the transport client.
 */
public class CalculatorExample {

	/** The service interface shared by client and server. */
	public interface ICalculator {
		int add(int a, int b) throws TeamRepositoryException;
	}

	public static void main(String[] args) throws Exception {
		try (TeamServerStandIn server = new TeamServerStandIn(0, "/jazz/", false, false)) {
			ICalculator implementation = (a, b) -> a + b;
			server.setLogin(TeamServerStandIn.Login.BASIC).addUser("alice", "secret").addService(ICalculator.class, implementation, "1.0");

			RemoteTeamServer client = (RemoteTeamServer) TeamServerFactory.INSTANCE.newTeamServerFromURL(server.getURL());
			client.setCredentials("alice", "secret");
			ICalculator calculator = (ICalculator) client.getService(ICalculator.class, "1.0").getImplementation();
			int a = Integer.parseInt(args[0]);
			int b = Integer.parseInt(args[1]);
			System.out.println(a + " + " + b + " = " + calculator.add(a, b));
			client.closeConnections();
		}
	}
}
