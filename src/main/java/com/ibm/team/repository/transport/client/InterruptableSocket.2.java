package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.apache.commons.httpclient.params.HttpConnectionParams;

/**
 * Override the Socket implementation so that HttpClient library can be
 * interrupted.  The socket is registered with the current thread while
 * it performs blocking operations.
 */
public class InterruptableSocket extends Socket {

	/**
	 * Access Socket from Thread
	 * @param thread
	 * @return Socket
	 */
	public static Socket getSocketForThread(Thread thread) {
		return TeamServiceCallContextImpl.getSocketForThread(thread);
	}

	/**
	 * Store Socket reference in Thread.  We do this to allow
	 * thread interruption.
	 * @param socket
	 */
	private static void setSocketForCurrentThread(Socket socket) {
		TeamServiceCallContextImpl.setSocketForCurrentThread(socket);
	}

	/**
	 * Creates and returns new InterruptableSocket subclass of
	 * Socket.
	 * @param socket
	 * @param socketChannel
	 * @param httpConnectionParams
	 * @return Socket
	 */
	public static Socket newInterruptableSocket(Socket socket, SocketChannel socketChannel, HttpConnectionParams httpConnectionParams) {
		return new InterruptableSocket(socket, socketChannel, httpConnectionParams);
	}

	/*
	 * Default buffer sizes to use when no buffer size is set.
	 */
	private int receiveBufferSize = 8 * 1024;
	private int sendBufferSize = 8 * 1024;
	private Socket _socket;
	private SocketChannel _socketChannel;

	/*
	 * Constructor for creating InterruptableSocket.
	 * 
	 * @param socket
	 * @param socketChannel
	 * @param httpConnectionParams
	 */
	private InterruptableSocket(Socket socket, SocketChannel socketChannel, HttpConnectionParams httpConnectionParams) {
		_socket = socket;
		_socketChannel = socketChannel;
		if(httpConnectionParams != null) {
			if(httpConnectionParams.isParameterSet(HttpConnectionParams.SO_SNDBUF))
				sendBufferSize = httpConnectionParams.getSendBufferSize();
			if(httpConnectionParams.isParameterSet(HttpConnectionParams.SO_RCVBUF))
				receiveBufferSize = httpConnectionParams.getReceiveBufferSize();
		}
	}

	/**
	 * Input stream wrapper that sets the Socket reference
	 * in thread.
	 */
	private static class InterruptableSocketInputStream extends InputStream {
		// Actual implementation of InputStream instance
		private InputStream _iStream;
		private InterruptableSocket _socket;

		/**
		 * Create InterruptableSocketInputStream wrapping
		 * an InputStream.
		 *
		 * @param socket
		 * @param iStream
		 */
		public InterruptableSocketInputStream(InterruptableSocket socket, InputStream iStream) {
			_socket = socket;
			_iStream = iStream;
		}

		public int available() throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					return _iStream.available();
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public void close() throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			try {
				setSocketForCurrentThread(_socket);
				_iStream.close();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		public synchronized void mark(int readlimit) {
			if(_socket.isChannelClosed())
				return;
			else {
				try {
					setSocketForCurrentThread(_socket);
					_iStream.mark(readlimit);
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public boolean markSupported() {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			try {
				setSocketForCurrentThread(_socket);
				return _iStream.markSupported();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		public int read() throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					return _iStream.read();
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					return _iStream.read(b, off, len);
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public int read(byte[] b) throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					return _iStream.read(b);
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public synchronized void reset() throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					_iStream.reset();
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public long skip(long n) throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					return _iStream.skip(n);
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

	}

	/**
	 * OutputStream wrapper that sets the Socket reference in
	 * the current Thread.
	 */
	private static class InterruptableSocketOutputStream extends OutputStream {
		// Actual implementation of OutputStream instance
		private OutputStream _oStream;
		private InterruptableSocket _socket;

		/**
		 * Create InterruptableSocketOutputStream wrapping
		 * an OutputStream.
		 *
		 * @param socket
		 * @param oStream
		 */
		public InterruptableSocketOutputStream(InterruptableSocket socket, OutputStream oStream) {
			_socket = socket;
			_oStream = oStream;
		}

		public void close() throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			try {
				setSocketForCurrentThread(_socket);
				_oStream.close();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		public void flush() throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					_oStream.flush();
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public void write(byte[] b, int off, int len) throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					_oStream.write(b, off, len);
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public void write(byte[] b) throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					_oStream.write(b);
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

		public void write(int b) throws IOException {
			// Save Thread 'Socket' reference so that thread can
			// be interrupted.
			if(_socket.isChannelClosed())
				throw new IOException("socket channel closed");
			else {
				try {
					setSocketForCurrentThread(_socket);
					_oStream.write(b);
				} finally {
					setSocketForCurrentThread(null);
				}
			}
		}

	}

	/**
	 * Closes the channel and the underlying socket.
	 * @throws IOException
	 */
	public synchronized void close() throws IOException {
		_socketChannel.close();
		_socket.close();
	}
	
	/**
	 * @param endpoint
	 * @param timeout
	 * @throws IOException
	 */
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		try {
			setSocketForCurrentThread(this);
			_socket.connect(endpoint, timeout);
		} finally {
			setSocketForCurrentThread(null);
		}
	}

	/**
	 * @param endpoint
	 * @throws IOException
	 */
	public void connect(SocketAddress endpoint) throws IOException {
		try {
			setSocketForCurrentThread(this);
			_socket.connect(endpoint);
		} finally {
			setSocketForCurrentThread(null);
		}
	}

	/**
	 *
	 * @return InputStream
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		return new InterruptableSocketInputStream(this, _socket.getInputStream());
	}

	/**
	 *
	 * @return OutputStream
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		return new InterruptableSocketOutputStream(this, _socket.getOutputStream());
	}

	/**
	 *
	 * @return boolean, true if SocketChannel is closed
	 */
	public boolean isChannelClosed() {
		return !(_socketChannel.isOpen());
	}

	/**
	 * Get local address of this socket.
	 * @return InetAddress
	 */
	public InetAddress getLocalAddress() {
		return _socket.getLocalAddress();
	}

	/**
	 * Get local port of this socket.
	 * @return int
	 */
	public int getLocalPort() {
		return _socket.getLocalPort();
	}

	/**
	 * Bind socket to bindpoint.
	 * @param bindpoint
	 */
	public void bind(SocketAddress bindpoint) throws IOException {
		_socket.bind(bindpoint);
	}

	/**
	 * @param obj
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		return _socket.equals(obj);
	}

	/**
	 * @return SocketChannel
	 */
	public SocketChannel getChannel() {
		return _socket.getChannel();
	}

	/**
	 * @return InetAddress
	 */
	public InetAddress getInetAddress() {
		return _socket.getInetAddress();
	}

	/**
	 * @return boolean
	 * @throws SocketException
	 */
	public boolean getKeepAlive() throws SocketException {
		return _socket.getKeepAlive();
	}

	/**
	 * @return SocketAddress
	 */
	public SocketAddress getLocalSocketAddress() {
		return _socket.getLocalSocketAddress();
	}

	/**
	 * @return boolean
	 * @throws SocketException
	 */
	public boolean getOOBInline() throws SocketException {
		return _socket.getOOBInline();
	}

	/**
	 * @return int
	 */
	public int getPort() {
		return _socket.getPort();
	}

	/**
	 * @return int
	 * @throws SocketException
	 */
	public int getReceiveBufferSize() throws SocketException {
		try 
		{
			int bufferSize = _socket.getReceiveBufferSize();
			return bufferSize;
		}
		catch(SocketException e)
		{
			InetAddress address = _socket.getInetAddress();
			if(address instanceof Inet6Address)
			{
				// Fall back to the configured size for IPv6 connections.
				return receiveBufferSize;
			}
			else
				throw(e);
		}
	}

	/**
	 * @return SocketAddress
	 */
	public SocketAddress getRemoteSocketAddress() {
		return _socket.getRemoteSocketAddress();
	}

	/**
	 * @return boolean
	 * @throws SocketException
	 */
	public boolean getReuseAddress() throws SocketException {
		return _socket.getReuseAddress();
	}

	/**
	 * @return int
	 * @throws SocketException
	 */
	public int getSendBufferSize() throws SocketException {
		try 
		{
			int bufferSize = _socket.getSendBufferSize();
			return bufferSize;
		}
		catch(SocketException e)
		{
			InetAddress address = _socket.getInetAddress();
			if(address instanceof Inet6Address)
			{
				// Fall back to the configured size for IPv6 connections.
				return sendBufferSize;
			}
			else
				throw(e);
		}
	}

	/**
	 * @return int
	 * @throws SocketException
	 */
	public int getSoLinger() throws SocketException {
		return _socket.getSoLinger();
	}

	/**
	 * @return int
	 * @throws SocketException
	 */
	public int getSoTimeout() throws SocketException {
		return _socket.getSoTimeout();
	}

	/**
	 * @return boolean
	 * @throws SocketException
	 */
	public boolean getTcpNoDelay() throws SocketException {
		return _socket.getTcpNoDelay();
	}

	/**
	 * @return int
	 * @throws SocketException
	 */
	public int getTrafficClass() throws SocketException {
		return _socket.getTrafficClass();
	}

	/**
	 * @return int
	 */
	public int hashCode() {
		return _socket.hashCode();
	}

	/**
	 * @return boolean
	 */
	public boolean isBound() {
		return _socket.isBound();
	}

	/**
	 * @return boolean
	 */
	public boolean isClosed() {
		return _socket.isClosed();
	}

	/**
	 * @return boolean
	 */
	public boolean isConnected() {
		return _socket.isConnected();
	}

	/**
	 * @return boolean
	 */
	public boolean isInputShutdown() {
		return _socket.isInputShutdown();
	}

	/**
	 * @return boolean
	 */
	public boolean isOutputShutdown() {
		return _socket.isOutputShutdown();
	}

	/**
	 * @param data
	 * @throws IOException
	 */
	public void sendUrgentData(int data) throws IOException {
		_socket.sendUrgentData(data);
	}

	/**
	 * @param on
	 * @throws SocketException
	 */
	public void setKeepAlive(boolean on) throws SocketException {
		_socket.setKeepAlive(on);
	}

	/**
	 * @param on
	 * @throws SocketException
	 */
	public void setOOBInline(boolean on) throws SocketException {
		_socket.setOOBInline(on);
	}

	/**
	 * @param connectionTime
	 * @param latency
	 * @param bandwidth
	 */
	public void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth) {
		_socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	/**
	 * @param size
	 * @throws SocketException
	 */
	public void setReceiveBufferSize(int size) throws SocketException {
		_socket.setReceiveBufferSize(size);
	}

	/**
	 * @param on
	 * @throws SocketException
	 */
	public void setReuseAddress(boolean on) throws SocketException {
		_socket.setReuseAddress(on);
	}

	/**
	 * @param size
	 * @throws SocketException
	 */
	public void setSendBufferSize(int size) throws SocketException {
		_socket.setSendBufferSize(size);
	}

	/**
	 * @param on
	 * @param linger
	 * @throws SocketException
	 */
	public void setSoLinger(boolean on, int linger) throws SocketException {
		_socket.setSoLinger(on, linger);
	}

	/**
	 * @param timeout
	 * @throws SocketException
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		_socket.setSoTimeout(timeout);
	}

	/**
	 * @param on
	 * @throws SocketException
	 */
	public void setTcpNoDelay(boolean on) throws SocketException {
		_socket.setTcpNoDelay(on);
	}

	/**
	 * @param tc
	 * @throws SocketException
	 */
	public void setTrafficClass(int tc) throws SocketException {
		_socket.setTrafficClass(tc);
	}

	/**
	 * @throws IOException
	 */
	public void shutdownInput() throws IOException {
		_socket.shutdownInput();
	}

	/**
	 * @throws IOException
	 */
	public void shutdownOutput() throws IOException {
		_socket.shutdownOutput();
	}

}
