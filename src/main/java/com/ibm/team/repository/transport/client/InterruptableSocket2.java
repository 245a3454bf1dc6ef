/*
 * Wraps a connected-by-delegation Socket together with a SocketChannel whose open state acts as an
 * interruption flag. During connect and each stream call, the wrapper registers itself in
 * TeamServiceCallContextImpl as the current thread's socket and clears that entry afterwards, and
 * getSocketForThread reads the entry back for a given thread. Once the channel is closed, the
 * stream wrappers refuse reads, writes, flushes, skips, available and reset with an IOException.
 * Nearly every other Socket method delegates to the wrapped socket, and the buffer size queries
 * fall back to a fixed size for IPv6 peers.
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

import org.apache.http.protocol.HttpContext;

public class InterruptableSocket2 extends Socket {

    /**
     * The socket that does the real I/O. The inherited Socket state of this object stays
     * unconnected, because connect and bind are both redirected here.
     */
    private Socket _socket;
    /**
     * Not used for I/O. Its open state alone decides whether the wrapped streams keep working, and
     * close() closes it together with the socket.
     */
    private SocketChannel _socketChannel;

    private static final LogUtil _logger = new LogUtil(InterruptableSocket2.class);

    // Fallback buffer sizes reported when the IPv6 socket cannot report its own
    private int receiveBufferSize = 8192;
    /**
     * Both fields stay at 8192, since nothing shown assigns them again. They are returned only
     * when the wrapped socket throws and its remote address is IPv6.
     */
    private int sendBufferSize = 8192;

    /**
     * Returns the socket last registered for that thread. During connect or a wrapped stream call,
     * that is the InterruptableSocket2 itself; each such call resets the entry to null when it
     * ends.
     */
    public static Socket getSocketForThread(Thread thread) {
        _logger.debug("Entering getSocketForThread");
        return TeamServiceCallContextImpl.getSocketForThread(thread);
    	}

    /**
     * The only way to build an instance, since the constructor is private. The context is passed
     * along but the constructor does not keep it.
     */
    public static Socket newInterruptableSocket(Socket socket,
    		SocketChannel socketChannel, HttpContext context) {
    	return new InterruptableSocket2(socket, socketChannel, context);
    }
    
    /**
     * @param socket the wrapped socket
     * @param socketChannel the channel whose state marks the socket as interrupted
     * @param context the http context
     */
    private InterruptableSocket2(Socket socket, SocketChannel socketChannel, HttpContext context) {
    	// The base socket created here is never connected or bound; all state lives in _socket.
    	super();
   		_logger.debug("Entering InterruptableSocket2");
        _socket = socket;
        _socketChannel = socketChannel;
        _logger.debug("Created interruptable socket");
    }

    /**
     * The channel is closed first, so wrapped stream calls that check isChannelClosed start
     * failing. The socket is then closed, and by Socket's contract any thread blocked in its I/O
     * gets a SocketException. Being synchronized, concurrent close calls run one at a time.
     */
    public synchronized void close() throws IOException {
		_logger.debug("Entering close");
        _socketChannel.close();
        _socket.close();
        _logger.debug("Closed interruptable socket");
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
		_logger.debug("Entering connect");
        // Registration comes before the possibly blocking connect, so the socket can be looked up
        // by thread for the whole wait, up to timeout milliseconds. The finally block clears the
        // entry even when connect throws.
        try {
            setSocketForCurrentThread(this);
            _socket.connect(endpoint, timeout);
            _logger.debug("Connecting interruptable socket to endpoint");
        } finally {
            setSocketForCurrentThread(null);
        }
    }

    public void connect(SocketAddress endpoint) throws IOException {
		_logger.debug("Entering connect");
        try {
            setSocketForCurrentThread(this);
            _socket.connect(endpoint);
            _logger.debug("Connecting interruptable socket to endpoint");
        } finally {
            setSocketForCurrentThread(null);
        }
    }

    public InputStream getInputStream() throws IOException {
		_logger.debug("Entering getInputStream");
        // Each call wraps a fresh stream around the socket's own stream. All such wrappers consult
        // this object's channel for the closed check.
        return new InterruptableSocketInputStream(this, _socket.getInputStream());
    }

    public OutputStream getOutputStream() throws IOException {
		_logger.debug("Entering getOutputStream");
        return new InterruptableSocketOutputStream(this, _socket.getOutputStream());
    }

    public boolean isChannelClosed() {
		_logger.debug("Entering isChannelClosed");
        // Once the channel is closed it stays closed. From then on, every wrapped stream call
        // except close, mark and markSupported fails.
        return !_socketChannel.isOpen();
    }

    public void bind(SocketAddress bindpoint) throws IOException {
       _socket.bind(bindpoint);
       _logger.debug("Binding interruptable socket to bindpoint");
    }

    /**
     * Delegates to the wrapped socket, so wrapper.equals(_socket) is true. The reverse comparison
     * uses the wrapped socket's own equals; hashCode matches the wrapped socket's as well.
     */
    public boolean equals(Object obj) {
        return _socket.equals(obj);
    }

    /**
     * Returns the wrapped socket's own channel, not _socketChannel.
     */
    public SocketChannel getChannel() {
        return _socket.getChannel();
    }

    public InetAddress getInetAddress() {
        return _socket.getInetAddress();
    }

    public boolean getKeepAlive() throws SocketException {
        return _socket.getKeepAlive();
    }

    public InetAddress getLocalAddress() {
        return _socket.getLocalAddress();
    }

    public int getLocalPort() {
        return _socket.getLocalPort();
    }

    public SocketAddress getLocalSocketAddress() {
        return _socket.getLocalSocketAddress();
    }

    public boolean getOOBInline() throws SocketException {
        return _socket.getOOBInline();
    }

    public int getPort() {
        return _socket.getPort();
    }

    /**
     * When the query throws, the peer address decides the outcome. An Inet6Address peer yields the
     * fixed 8192, while an IPv4 peer, or an unconnected socket whose address is null, gets the
     * exception rethrown.
     */
    public int getReceiveBufferSize() throws SocketException {
    	try {
    		return _socket.getReceiveBufferSize();
    	} catch (SocketException e) {
    		_logger.debug("Handling SocketException in getReceiveBufferSize");
    		InetAddress remoteAddress = _socket.getInetAddress();
    		if (remoteAddress instanceof Inet6Address) {
    			return receiveBufferSize;
    		} else {
    			throw e;
    		}
    	}
    }

    public SocketAddress getRemoteSocketAddress() {
        return _socket.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException {
        return _socket.getReuseAddress();
    }

    /**
     * Same fallback rule as getReceiveBufferSize: 8192 for an IPv6 peer, otherwise the
     * SocketException propagates.
     */
    public int getSendBufferSize() throws SocketException {
    	try {
    		return _socket.getSendBufferSize();
    	} catch (SocketException e) {
    		_logger.debug("Handling SocketException in getSendBufferSize");
    		InetAddress remoteAddress = _socket.getInetAddress();
    		if (remoteAddress instanceof Inet6Address) {
    			return sendBufferSize;
    		} else {
    			throw e;
    		}
    	}
    }

    public int getSoLinger() throws SocketException {
        return _socket.getSoLinger();
    }

    public int getSoTimeout() throws SocketException {
        return _socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return _socket.getTcpNoDelay();
    }

    public int getTrafficClass() throws SocketException {
        return _socket.getTrafficClass();
    }

    public int hashCode() {
        return _socket.hashCode();
    }

    public boolean isBound() {
        return _socket.isBound();
    }

    public boolean isClosed() {
        return _socket.isClosed();
    }

    public boolean isConnected() {
        return _socket.isConnected();
    }

    public boolean isInputShutdown() {
        return _socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return _socket.isOutputShutdown();
    }

    public void sendUrgentData(int data) throws IOException {
        _socket.sendUrgentData(data);
    }

    public void setKeepAlive(boolean on) throws SocketException {
    	_socket.setKeepAlive(on);
    }

    public void setOOBInline(boolean on) throws SocketException {
    	_socket.setOOBInline(on);
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
    	_socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    public void setReceiveBufferSize(int size) throws SocketException {
    	_socket.setReceiveBufferSize(size);
    }

    public void setReuseAddress(boolean on) throws SocketException {
    	_socket.setReuseAddress(on);
    }

    public void setSendBufferSize(int size) throws SocketException {
        _socket.setSendBufferSize(size);
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        _socket.setSoLinger(on, linger);
    }

    public void setSoTimeout(int timeout) throws SocketException {
        _socket.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        _socket.setTcpNoDelay(on);
    }

    public void setTrafficClass(int tc) throws SocketException {
        _socket.setTrafficClass(tc);
    }

    public void shutdownInput() throws IOException {
       _socket.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
       _socket.shutdownOutput();
    }

    /**
     * Every registration goes through here, and passing null clears the current thread's entry.
     * Each caller in this class passes null in a finally block, so an entry never outlives the
     * call that set it.
     */
    private static void setSocketForCurrentThread(Socket socket) {
        TeamServiceCallContextImpl.setSocketForCurrentThread(socket);
    }

    /**
     * Each method follows the same order: check the channel, register the owning socket for this
     * thread, delegate, then clear the registration in finally.
     */
    private static class InterruptableSocketInputStream extends InputStream {

        private InputStream _iStream;
        private InterruptableSocket2 _socket;

        public InterruptableSocketInputStream(InterruptableSocket2 socket, InputStream iStream) {
            _socket = socket;
            _iStream = iStream;
        }

        public int available() throws IOException {
            // The closed check runs only before delegating. A call already blocked inside the
            // wrapped stream is not stopped by closing the channel alone; close() also closes the
            // socket for that.
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                return _iStream.available();
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * No closed check, so a stream can still be closed after the channel has been closed.
         */
        public void close() throws IOException {
           try {
                setSocketForCurrentThread(_socket);
                _iStream.close();
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * mark declares no IOException, so on a closed channel it returns silently instead of
         * failing.
         */
        public synchronized void mark(int readlimit) {
        	if (_socket.isChannelClosed()) {
        		// Don't propagate this call if channel is closed
        		return;
        	}
            try {
                setSocketForCurrentThread(_socket);
                _iStream.mark(readlimit);
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * No closed check here, because markSupported cannot throw an IOException.
         */
        public boolean markSupported() {
        	try {
        		setSocketForCurrentThread(_socket);
        		return _iStream.markSupported();
        	} finally {
                setSocketForCurrentThread(null);
        	}
        }

        public int read() throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                return _iStream.read();
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                return _iStream.read(b, off, len);
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * Delegates to the wrapped stream's read(byte[]) directly rather than routing through the
         * three-argument read above.
         */
        public int read(byte[] b) throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                return _iStream.read(b);
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * reset fails on a closed channel like a read does, even if a mark was set earlier.
         */
        public synchronized void reset() throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                _iStream.reset();
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * A skip of n bytes may skip fewer, exactly as the wrapped stream reports; the count is
         * passed through unchanged.
         */
        public long skip(long n) throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                return _iStream.skip(n);
            } finally {
                setSocketForCurrentThread(null);
            }
        }

    }

    /**
     * Mirrors the input wrapper: each write and flush checks the channel and registers the socket
     * for this thread around the delegated call.
     */
    private static class InterruptableSocketOutputStream extends OutputStream {

        private OutputStream _oStream;
        private InterruptableSocket2 _socket;

        public InterruptableSocketOutputStream(InterruptableSocket2 socket, OutputStream oStream) {
            _socket = socket;
            _oStream = oStream;
        }

        /**
         * Close skips the channel check so that the stream can be released after an interruption.
         */
        public void close() throws IOException {
            try {
                setSocketForCurrentThread(_socket);
                _oStream.close();
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        public void flush() throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                _oStream.flush();
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * Writing to a closed channel fails before any byte reaches the wrapped stream, so a
         * partial write can only come from the wrapped stream itself.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                _oStream.write(b, off, len);
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        public void write(byte[] b) throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                _oStream.write(b);
            } finally {
                setSocketForCurrentThread(null);
            }
        }

        /**
         * The single-byte write keeps only the low eight bits of b, as OutputStream.write(int)
         * defines, and is checked like the array forms.
         */
        public void write(int b) throws IOException {
            if (_socket.isChannelClosed()) throw new IOException("socket channel closed"); //$NON-NLS-1$
            try {
                setSocketForCurrentThread(_socket);
                _oStream.write(b);
            } finally {
                setSocketForCurrentThread(null);
            }
        }

    }

}
