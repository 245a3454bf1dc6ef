package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class InterruptableSocketFactory2 extends PlainConnectionSocketFactory {

    private static final LogUtil _logger = new LogUtil(
            InterruptableSocketFactory2.class);

    /**
     * Builds the socket from a SocketChannel rather than new Socket(), because connectSocket needs
     * sock.getChannel() to be non-null to connect and to register the channel for interrupts.
     */
    public Socket createSocket(HttpContext context) {
        _logger.debug("Entering createSocket");
        SocketChannel channel;
        try {
            channel = SocketChannel.open();
        } catch (IOException e) {
            // SocketChannel.open should not throw
            throw new IllegalStateException(String.format("Unexpected IOException thrown: %s", e.getMessage()));
        }
        Socket socket = channel.socket();
        _logger.debug("Created socket from channel");
        return socket;
    }

    public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException {
        _logger.debug("Entering connectSocket");
        SocketChannel channel = sock.getChannel();
        if (channel == null) {
            // createSocket should not return a socket with a null channel as no one knows we have tweaked
            // to return the socket from the channel
            throw new IllegalStateException("Unexpected unavailable socket channel");
        }
        // The connect below must block until it completes or fails, so the socket is connected
        // when it is returned.
        channel.configureBlocking(true);
        
        //
        // Register the channel so an interrupt can be delivered
        //
        Thread currentThread = Thread.currentThread();
        TeamServiceCallContextImpl.registerConnectingSocket(channel, currentThread);
        // Stays true unless connect returns normally, so the finally block closes the channel on
        // any exception, including an interrupt.
        boolean connectionFailed = true;
        try {
            Socket newSock = InterruptableSocket2.newInterruptableSocket(sock, channel, context);
            channel.connect(remoteAddress);
            _logger.debug("Created interruptable socket and connected");
            connectionFailed = false;
            return newSock;
        }
        finally {
            //
            // Unregister the connecting socket - let interrupt delivery fall through on 'sock' creation
            //
            TeamServiceCallContextImpl.unregisterConnectingSocket(currentThread);
            if (connectionFailed) {
                _logger.debug("Failed connecting socket");
                channel.close();
            }
        }
    }
}
