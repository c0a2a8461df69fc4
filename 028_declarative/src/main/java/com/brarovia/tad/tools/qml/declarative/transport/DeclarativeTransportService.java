package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.wst.jsdt.debug.transport.Connection;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.TransportService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Attaches to a QDeclarativeDebugServer over TCP and subscribes the services of the subscriber
 * through the attach handshake.
 */
public class DeclarativeTransportService implements TransportService {

    private final DeclarativeSubscriber subscriber;

    public DeclarativeTransportService(DeclarativeSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    /**
     * @param address "host:port"
     */
    public Connection attach(String address, long attachTimeout, long handshakeTimeout) throws IOException {
        int colon = address.lastIndexOf(':');
        InetSocketAddress endpoint = new InetSocketAddress(address.substring(0, colon),
            Integer.parseInt(address.substring(colon + 1)));
        Socket socket = new Socket();
        DeclarativeServerConnection connection = null;
        try {
            // For both timeouts, a value of 0 waits without limit.
            socket.connect(endpoint, (int) attachTimeout);
            // This read timeout applies only while waiting for the handshake reply.
            socket.setSoTimeout((int) handshakeTimeout);
            connection = new DeclarativeServerConnection(socket, subscriber);
            if (!connection.initiateAttachHandshake()) {
                throw new IOException("No handshake reply from the declarative server at " + address);
            }
            // Reset so reads in the running session block instead of timing out.
            socket.setSoTimeout(0);
            return connection;
        } catch (IOException | RuntimeException e) {
            if (connection != null) {
                connection.close();
            }
            socket.close();
            throw e;
        }
    }
}
