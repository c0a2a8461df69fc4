package com.brarovia.tad.tools.wst.jsdt.debug.transport.exception;

/**
 * Thrown when a packet is handed to a session whose connection is closed.
 */
public class DisconnectedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by DebugSession.send before queueing, so the packet is never written.
     */
    public DisconnectedException(String message) {
        super(message);
    }
}
