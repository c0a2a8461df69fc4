package com.brarovia.tad.tools.wst.jsdt.debug.transport.packet;

/**
 * A packet that a {@link com.brarovia.tad.tools.wst.jsdt.debug.transport.Connection} writes or
 * reads; the connection knows its wire form.
 */
public interface Packet {
}
