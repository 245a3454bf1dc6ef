/*
 * Wraps a socket and its SocketChannel so that connect and every stream call register the wrapper
 * in TeamServiceCallContextImpl as the current thread's socket, and clear that entry in a finally
 * block once the call returns or throws. getInputStream and getOutputStream hand out private
 * wrapper streams. Most of their I/O methods first refuse to run, with an IOException, once the
 * channel is closed. close shuts the channel and then the socket. Most other Socket methods
 * delegate unchanged, but the buffer-size getters fall back to configured values when the peer is
 * IPv6.
 */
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
 * Wraps a Socket and decorates its I/O calls so that the socket in use is registered
 * with the calling thread while the call runs.
 */
public class InterruptableSocket extends Socket  {

	/**
	 * The wrapped socket that does all real connecting and I/O; it is set once in the constructor
	 * and never replaced.
	 */
	private Socket _socket;
	/**
	 * Only its open state is read, by isChannelClosed, which gates the stream methods; it is
	 * closed by close.
	 */
	private SocketChannel _socketChannel;
    // Fallback values returned when fetching the buffer size throws a SocketException
    // on a socket connected to an IPv6 address.
    private int receiveBufferSize = 8 * 1024;
    /**
     * Both fallbacks start at 8 * 1024 = 8192 bytes and are replaced in the constructor only when
     * the params explicitly set SO_SNDBUF or SO_RCVBUF.
     */
    private int sendBufferSize = 8 * 1024;

	/**
	 * Reads the per-thread registry that setSocketForCurrentThread writes, so a thread inside one
	 * of the wrapped calls below is mapped to this wrapper rather than to the inner socket.
	 */
	public static Socket getSocketForThread(Thread thread) {
	    return TeamServiceCallContextImpl.getSocketForThread(thread);
	}

	/**
	 * Each caller sets the entry just before delegating and passes null in a finally block, so the
	 * registration lasts only for that one call, even when it throws.
	 */
	private static void setSocketForCurrentThread(Socket socket) {
        TeamServiceCallContextImpl.setSocketForCurrentThread(socket);
	}

	/**
	 * The constructor is private, so instances come only from here; params may be null.
	 */
	public static Socket newInterruptableSocket(Socket socket, SocketChannel socketChannel, HttpConnectionParams params) {
		return new InterruptableSocket(socket, socketChannel, params);
	} 

	private InterruptableSocket(Socket socket, SocketChannel socketChannel, HttpConnectionParams params) {
		_socket = socket;
		_socketChannel = socketChannel;
		// With null params, or with an option not explicitly set, the matching fallback keeps its
		// 8192 value rather than taking the params' default.
		if (params != null) {
            if (params.isParameterSet(HttpConnectionParams.SO_SNDBUF)) {
                this.sendBufferSize = params.getSendBufferSize();
            }
            if (params.isParameterSet(HttpConnectionParams.SO_RCVBUF)) {
                this.receiveBufferSize = params.getReceiveBufferSize();
            }
        }
	}

    @Override
    public synchronized void close() throws IOException {
    	// The channel is closed first, so isChannelClosed turns true and the gated stream methods
    	// start failing; if closing the channel throws, the socket is not closed.
    	_socketChannel.close();
    	_socket.close();
	}

	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		try {
			// Registers the wrapper, not _socket, so a lookup by thread during a blocking connect
			// yields this object.
			setSocketForCurrentThread(this);
			_socket.connect(endpoint, timeout);
		} finally {
			setSocketForCurrentThread(null);
		}
	}

	public void connect(SocketAddress endpoint) throws IOException {
		try {
			setSocketForCurrentThread(this);
			_socket.connect(endpoint);
		} finally {
			setSocketForCurrentThread(null);
		}
	}

	public InputStream getInputStream() throws IOException {
		// Each call builds a new wrapper around the inner socket's stream; the wrapper holds only
		// references to this socket and that stream.
		return new InterruptableSocketInputStream(this, _socket.getInputStream());
	}

	public OutputStream getOutputStream() throws IOException {
		return new InterruptableSocketOutputStream(this, _socket.getOutputStream());
	}

	/**
	 * @return <code>true</code> if the nested socket channel is closed.
	 */
	public boolean isChannelClosed() {
		// Only the channel is checked; the inner socket's own closed state is reported separately
		// by isClosed.
		return !_socketChannel.isOpen();
	}

	/***********************************************************************
	 * The remaining Socket methods delegate directly to the wrapped socket.
	 **********************************************************************/ 

	@Override
	public void bind(SocketAddress bindpoint) throws IOException {
		_socket.bind(bindpoint);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code both come from the wrapped socket, which keeps the two consistent
		// with each other.
		return _socket.equals(obj);
	}

	@Override
	public SocketChannel getChannel() {
		return _socket.getChannel();
	}

	@Override
	public InetAddress getInetAddress() {
		return _socket.getInetAddress();
	}

	@Override
	public boolean getKeepAlive() throws SocketException {
		return _socket.getKeepAlive();
	}

	@Override
	public InetAddress getLocalAddress() {
		return _socket.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return _socket.getLocalPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return _socket.getLocalSocketAddress();
	}

	@Override
	public boolean getOOBInline() throws SocketException {
		return _socket.getOOBInline();
	}

	@Override
	public int getPort() {
		return _socket.getPort();
	}

	@Override
	public int getReceiveBufferSize() throws SocketException {
		// Only a SocketException from an IPv6 peer is absorbed. For example, if the peer is an
		// Inet6Address and params set no SO_RCVBUF, 8192 is returned. For an IPv4 peer, or an
		// unconnected socket whose getInetAddress is null and so fails instanceof, the exception
		// is rethrown.
		try {
		    return _socket.getReceiveBufferSize();
		} catch (SocketException e) {
	        InetAddress remoteAddress = _socket.getInetAddress();
		    if (remoteAddress instanceof Inet6Address) {
		        return receiveBufferSize;
		    } else {
		        throw e;
		    }
		}
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return _socket.getRemoteSocketAddress();
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return _socket.getReuseAddress();
	}

	@Override
	public int getSendBufferSize() throws SocketException {
		// Same fallback rule as getReceiveBufferSize, using the send-side value.
		try {
            return _socket.getSendBufferSize();
        } catch (SocketException e) {
            InetAddress remoteAddress = _socket.getInetAddress();
            if (remoteAddress instanceof Inet6Address) {
                return sendBufferSize;
            } else {
                throw e;
            }
        }
	}

	@Override
	public int getSoLinger() throws SocketException {
		return _socket.getSoLinger();
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return _socket.getSoTimeout();
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException {
		return _socket.getTcpNoDelay();
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return _socket.getTrafficClass();
	}

	@Override
	public int hashCode() {
		return _socket.hashCode();
	}

	@Override
	public boolean isBound() {
		return _socket.isBound();
	}

	@Override
	public boolean isClosed() {
		return _socket.isClosed();
	}

	@Override
	public boolean isConnected() {
		return _socket.isConnected();
	}

	@Override
	public boolean isInputShutdown() {
		return _socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return _socket.isOutputShutdown();
	}

	@Override
	public void sendUrgentData(int data) throws IOException {
		_socket.sendUrgentData(data);
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		_socket.setKeepAlive(on);
	}

	@Override
	public void setOOBInline(boolean on) throws SocketException {
		_socket.setOOBInline(on);
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		_socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException {
		// Setters change only the inner socket and not the fallback fields. After
		// setReceiveBufferSize(16384), a failing getter on an IPv6 peer still returns the
		// constructor's value.
		_socket.setReceiveBufferSize(size);
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
		_socket.setReuseAddress(on);
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException {
		_socket.setSendBufferSize(size);
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		_socket.setSoLinger(on, linger);
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		// Option setters do not register the thread; only connect and the stream methods do.
		_socket.setSoTimeout(timeout);
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		_socket.setTcpNoDelay(on);
	}

	@Override
	public void setTrafficClass(int tc) throws SocketException {
		_socket.setTrafficClass(tc);
	}

	@Override
	public void shutdownInput() throws IOException {
		_socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		_socket.shutdownOutput();
	}

	/**
	 * Every method registers the owning InterruptableSocket around the call. Most also check the
	 * channel first, but close and markSupported do not.
	 */
	private static class InterruptableSocketInputStream extends InputStream {

		private InputStream _iStream;
		private InterruptableSocket _socket;

		public InterruptableSocketInputStream(InterruptableSocket socket, InputStream iStream) {
			_socket = socket;
			_iStream = iStream;
		}

		@Override
		public int available() throws IOException {
			// The check runs before registering, so a closed channel throws without touching the
			// registry or the inner stream.
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				return _iStream.available();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public void close() throws IOException {
			// There is no channel check, so the stream can still be closed after the socket's
			// channel is closed.
			try {
				setSocketForCurrentThread(_socket);
				_iStream.close();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public synchronized void mark(int readlimit) {
			// mark cannot throw IOException, so a closed channel makes it a silent no-op instead
			// of an error.
			if (_socket.isChannelClosed()) {
				return;
			}
			try {
				setSocketForCurrentThread(_socket);
				_iStream.mark(readlimit);
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public boolean markSupported() {
			// A pure query with no channel check; it still registers the thread around the
			// delegated call.
			try {
				setSocketForCurrentThread(_socket);
				return _iStream.markSupported();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public int read() throws IOException {
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				// The inner stream's results, including -1 at end of stream, pass through
				// unchanged.
				return _iStream.read();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				return _iStream.read(b, off, len);
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public int read(byte[] b) throws IOException {
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				return _iStream.read(b);
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public synchronized void reset() throws IOException {
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				_iStream.reset();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public long skip(long n) throws IOException {
			// The skipped count comes straight from the inner stream and may be less than n.
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				return _iStream.skip(n);
			} finally {
				setSocketForCurrentThread(null);
			}
		}
	}

	/**
	 * Mirrors the input wrapper: write and flush require an open channel, and close never checks
	 * it.
	 */
	private static class InterruptableSocketOutputStream extends OutputStream {

		private OutputStream _oStream;
		private InterruptableSocket _socket;

		public InterruptableSocketOutputStream(InterruptableSocket socket, OutputStream oStream) {
			_socket = socket;
			_oStream = oStream;
		}

		@Override
		public void close() throws IOException {
			try {
				setSocketForCurrentThread(_socket);
				_oStream.close();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public void flush() throws IOException {
			// Flushing after the channel is closed fails here instead of reaching the inner
			// stream.
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				_oStream.flush();
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				_oStream.write(b, off, len);
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				_oStream.write(b);
			} finally {
				setSocketForCurrentThread(null);
			}
		}

		/**
		 * The single-byte write follows the same check, register and clear sequence as the array
		 * writes.
		 */
		@Override
		public void write(int b) throws IOException {
			if (_socket.isChannelClosed()) {
				throw new IOException("socket channel closed");
			}
			try {
				setSocketForCurrentThread(_socket);
				_oStream.write(b);
			} finally {
				setSocketForCurrentThread(null);
			}
		}
	}
}
