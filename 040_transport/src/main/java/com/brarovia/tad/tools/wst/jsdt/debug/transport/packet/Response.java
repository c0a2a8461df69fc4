package com.brarovia.tad.tools.wst.jsdt.debug.transport.packet;

/**
 * A packet the debug server sends back after it has processed a request.
 */
public interface Response extends Packet {
}
