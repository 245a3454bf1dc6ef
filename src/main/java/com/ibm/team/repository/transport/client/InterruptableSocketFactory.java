package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Protocol socket factory that just creates
 * InterruptableSocket objects backed by a SocketChannel,
 * so that a thread blocked on the socket can be
 * released by closing the channel.
 */
public class InterruptableSocketFactory implements ProtocolSocketFactory {

	protected Socket doConnect(Socket baseSocket, SocketChannel socketChannel, String host, int port) throws IOException {
		return this.doConnect(baseSocket, socketChannel, host, port, null);
	}

	protected Socket doConnect(Socket baseSocket, SocketChannel socketChannel, String host, int port, HttpConnectionParams httpConnectionParams) throws IOException {
		// Use SocketChannel so that we can interrupt the thread
		// if this is Canceled while it is blocked waiting
		// on an IP address instead of IO.
		socketChannel.configureBlocking(true);
		
		Thread connectingThread = Thread.currentThread();
		TeamServiceCallContextImpl.registerConnectingSocket(socketChannel, connectingThread);

		boolean doClose = true;
		try {
			InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
			socketChannel.connect(remoteAddress);
			doClose = false;
			
			return InterruptableSocket.newInterruptableSocket(baseSocket, socketChannel, httpConnectionParams);
		} finally {
			TeamServiceCallContextImpl.unregisterConnectingSocket(connectingThread);

			// Close channel if any exception occurred
			if(doClose) {
				socketChannel.close();
			}
		}
	}

	/**
	 * Open up a SocketChannel and then return an InterruptableSocket
	 * as a client socket to the server at port "port" on host "host".
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		SocketChannel socketChannel = SocketChannel.open();
		Socket baseSocket = socketChannel.socket();
		return doConnect(baseSocket, socketChannel, host, port);
	}

	/**
	 * Open up a SocketChannel and then return an InterruptableSocket
	 * as a client socket to the server at port "port" on host "host".
	 * Use the address "localAddress" on ethernet interface to connect
	 * client, use port "localPort".
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException, UnknownHostException {
		SocketChannel socketChannel = SocketChannel.open();
		Socket baseSocket = socketChannel.socket();
		bindAddress(baseSocket, localAddress, localPort);
		return doConnect(baseSocket, socketChannel, host, port);
	}

	/**
	 * Open up a SocketChannel and then return an InterruptableSocket
	 * as a client socket to the server at port "port" on host "host".
	 * Use the address "localAddress" on ethernet interface to connect
	 * client, use port "localPort".
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort, HttpConnectionParams httpConnectionParams) throws IOException, UnknownHostException,
			ConnectTimeoutException {
		SocketChannel socketChannel = SocketChannel.open();
		Socket baseSocket = socketChannel.socket();
		boolean doClose = true;
		try {
			if (httpConnectionParams.isParameterSet(HttpConnectionParams.TCP_NODELAY))
				baseSocket.setTcpNoDelay(httpConnectionParams
						.getTcpNoDelay());
			if (httpConnectionParams.isParameterSet(HttpConnectionParams.SO_SNDBUF))
				baseSocket.setSendBufferSize(httpConnectionParams
						.getSendBufferSize());
			if (httpConnectionParams.isParameterSet(HttpConnectionParams.SO_RCVBUF))
				baseSocket.setReceiveBufferSize(httpConnectionParams
						.getReceiveBufferSize());
			if (httpConnectionParams.isParameterSet(HttpConnectionParams.SO_TIMEOUT))
				baseSocket.setSoTimeout(httpConnectionParams
						.getSoTimeout());
			doClose = false;
		} finally {
			if(doClose && (baseSocket.getChannel() != null))
				baseSocket.getChannel().close();
		}
		bindAddress(baseSocket, localAddress, localPort);
		return doConnect(baseSocket, socketChannel, host, port, httpConnectionParams);
	}

	private static void bindAddress(Socket baseSocket, InetAddress localAddress, int localPort) throws IOException {
		if((localAddress == null) && (localPort == 0))
			return;
		
		boolean doClose = true;
		try {
			baseSocket.bind(new InetSocketAddress(localAddress, localPort));
			doClose = false;
		} finally {
			if(doClose && (baseSocket.getChannel() != null))
				baseSocket.getChannel().close();
		}
	}
}
