package com.brarovia.tad.tools.wst.jsdt.debug.transport;

import com.brarovia.tad.tools.wst.jsdt.debug.transport.packet.Packet;

import java.io.IOException;

/**
 * An open connection to a debug server, as a {@link TransportService} attaches it.
 */
public interface Connection {

    /**
     * @return false once the connection is closed
     */
    boolean isOpen();

    void close() throws IOException;

    /**
     * DebugSession calls this only from its sender thread, one packet at a time, in queue order.
     */
    void writePacket(Packet packet) throws IOException;

    /**
     * Blocks until the next packet has arrived.
     * @return the packet, or null when nothing is handed on for it
     */
    Packet readPacket() throws IOException;
}
