package com.ibm.team.repository.common.transport;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Per-thread registry of the running service calls and their sockets, so that another thread
 * can find (and close) the socket a blocked call is using.
 */
public final class TeamServiceCallContextImpl {

	private static final Map<Thread, HttpMethod> calls = new ConcurrentHashMap<Thread, HttpMethod>();

	private static final Map<Thread, Socket> sockets = new ConcurrentHashMap<Thread, Socket>();

	private static final Map<Thread, SocketChannel> connectingChannels = new ConcurrentHashMap<Thread, SocketChannel>();

	private TeamServiceCallContextImpl() {
	}

	/**
	 * Records the call the current thread is about to make.
	 */
	public static void setUpCall(HttpMethod method) {
		Thread thread = Thread.currentThread();
		if (method == null) {
			calls.remove(thread);
		} else {
			calls.put(thread, method);
		}
	}

	/**
	 * Forgets the current thread's call and its socket.
	 */
	public static void tearDownCall() {
		Thread thread = Thread.currentThread();
		calls.remove(thread);
		sockets.remove(thread);
	}

	/**
	 * @return the call the given thread is making, or null
	 */
	public static HttpMethod getCallForThread(Thread thread) {
		return calls.get(thread);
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
