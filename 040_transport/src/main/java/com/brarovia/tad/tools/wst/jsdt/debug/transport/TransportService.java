package com.brarovia.tad.tools.wst.jsdt.debug.transport;

import java.io.IOException;

/**
 * Opens connections to a debug server.
 */
public interface TransportService {

    /**
     * Connects to the server and completes its handshake.
     * @param address "host:port"
     * @param attachTimeout milliseconds to wait for the connection
     * @param handshakeTimeout milliseconds to wait for the server's handshake reply
     * @return the open connection
     * @throws IOException when the server cannot be reached or does not complete the handshake
     */
    Connection attach(String address, long attachTimeout, long handshakeTimeout) throws IOException;
}
