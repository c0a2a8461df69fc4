package com.brarovia.tad.tools.wst.jsdt.debug.transport.packet;

/**
 * A packet sent from the client to the debug server.
 */
public interface Request extends Packet {
}
