package com.brarovia.tad.tools.wst.jsdt.debug.transport;

import com.brarovia.tad.tools.wst.jsdt.debug.transport.exception.DisconnectedException;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.packet.Packet;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A session over one connection. Once its threads are started, a sender writes the packets handed
 * to {@link #send(Packet)} in order, and a receiver reads packets for as long as the connection
 * stays open; the connection hands each one to its own consumers as it reads it. When either side
 * fails, the session closes the connection and wakes the threads waiting on it.
 */
public class DebugSession {

    private final Connection connection;
    /**
     * The queue is unbounded, so send never blocks the caller.
     */
    private final BlockingQueue<Packet> outgoing = new LinkedBlockingQueue<Packet>();

    public DebugSession(Connection connection) {
        this.connection = connection;
    }

    /**
     * This should be called once. Every call starts another sender and another receiver on the
     * same connection.
     */
    public void startThreads() {
        start(new Runnable() {
            public void run() {
                try {
                    while (connection.isOpen()) {
                        // The timed poll lets the loop notice a closed connection within about 100
                        // ms, instead of waiting forever on an empty queue.
                        Packet packet = outgoing.poll(100L, TimeUnit.MILLISECONDS);
                        if (packet != null) {
                            connection.writePacket(packet);
                        }
                    }
                } catch (Exception e) {
                    // the connection failed or the thread was interrupted
                } finally {
                    // Whichever thread ends first closes the connection, and that ends the other
                    // thread's loop.
                    disconnect();
                }
            }
        }, "debug session sender");
        start(new Runnable() {
            public void run() {
                try {
                    while (connection.isOpen()) {
                        // The packet returned is dropped here. The connection hands it to its
                        // consumers itself.
                        connection.readPacket();
                    }
                } catch (Exception e) {
                    // the server closed the connection, or a packet could not be read
                } finally {
                    disconnect();
                }
            }
        }, "debug session receiver");
    }

    /**
     * Queues the packet for the sender.
     * @throws DisconnectedException when the connection is closed
     */
    public void send(Packet packet) throws DisconnectedException {
        if (!connection.isOpen()) {
            throw new DisconnectedException("The debug connection is closed");
        }
        // Packets still queued when the connection closes are never written.
        outgoing.add(packet);
    }

    private static void start(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM running after the connection is forgotten.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronized so that both threads ending together do not close the connection twice.
     * notifyAll wakes threads waiting on this session's monitor.
     */
    private synchronized void disconnect() {
        try {
            if (connection.isOpen()) {
                connection.close();
            }
        } catch (Exception e) {
            // closed all the same
        }
        notifyAll();
    }
}
