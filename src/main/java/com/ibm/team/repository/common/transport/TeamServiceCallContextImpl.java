package com.ibm.team.repository.common.transport;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Per-thread registry of the sockets of running service calls, so that another thread
 * can find (and close) the socket a blocked call is using.
 */
public final class TeamServiceCallContextImpl {

	private static final Map<Thread, Socket> sockets = new ConcurrentHashMap<Thread, Socket>();

	private static final Map<Thread, SocketChannel> connectingChannels = new ConcurrentHashMap<Thread, SocketChannel>();

	private TeamServiceCallContextImpl() {
	}

	/**
	 * Marks the start of the current thread's call. Only its socket is kept, once it is known.
	 */
	public static void setUpCall(HttpMethod method) {
	}

	/**
	 * Forgets the current thread's socket.
	 */
	public static void tearDownCall() {
		sockets.remove(Thread.currentThread());
	}

	/**
	 * Records the channel the given thread is connecting.
	 */
	public static void registerConnectingSocket(SocketChannel channel, Thread thread) {
		connectingChannels.put(thread, channel);
	}

	public static void unregisterConnectingSocket(Thread thread) {
		connectingChannels.remove(thread);
	}

	/**
	 * Records the socket of the current thread; null removes it.
	 */
	public static void setSocketForCurrentThread(Socket socket) {
		Thread thread = Thread.currentThread();
		if (socket == null) {
			sockets.remove(thread);
		} else {
			sockets.put(thread, socket);
		}
	}

	/**
	 * @return the socket registered for the thread, else the socket of the channel it is
	 *         connecting, else null
	 */
	public static Socket getSocketForThread(Thread thread) {
		Socket socket = sockets.get(thread);
		if (socket != null) {
			return socket;
		}
		SocketChannel channel = connectingChannels.get(thread);
		return channel == null ? null : channel.socket();
	}
}
