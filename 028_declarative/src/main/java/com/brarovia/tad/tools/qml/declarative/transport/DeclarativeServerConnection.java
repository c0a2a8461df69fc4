package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.Connection;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.packet.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * Class represents a TCP connection communicating with the
 * QDeclarativeDebugServer.
 * 
 */
public class DeclarativeServerConnection implements Connection {

	private final Socket socket;
	private final BufferedInputStream bis;
	private final BufferedOutputStream bos;

	private final DeclarativePacketReader packetReader;
	private final DeclarativeSubscriber subscriber;

	/**
	 * The reader wraps the same buffered input stream, so every read goes through packetReader and
	 * its push-back state.
	 */
	public DeclarativeServerConnection(final Socket socket, DeclarativeSubscriber subscriber) throws IOException {
        if (socket == null)
        {
            throw new IllegalArgumentException("You cannot create a new DeclarativeServerConnection on a null Socket");
        }
        
		this.socket = socket;
        this.subscriber = subscriber;
		bos = new BufferedOutputStream(socket.getOutputStream());
		bis = new BufferedInputStream(socket.getInputStream());

        packetReader = new DeclarativePacketReader(bis);
	}

	/**
	 * @see com.brarovia.tad.tools.wst.jsdt.debug.transport.Connection#writePacket(com.brarovia.tad.tools.wst.jsdt.debug.transport.packet.Packet)
	 */
	public void writePacket(Packet packet) throws IOException {
		// Only DeclarativePacket instances can be written; any other Packet throws
		// ClassCastException. The flush sends each packet at once instead of leaving it in the
		// buffer.
		bos.write(((DeclarativePacket) packet).getBytes());
		bos.flush();
	}

	/**
	 * @see com.brarovia.tad.tools.wst.jsdt.debug.transport.Connection#readPacket()
	 */
	public Packet readPacket() throws IOException {
		if (!isOpen()) {
            throw new IOException("Failed to read more packets: the socket is closed");
        }
		// Returns null for packets that have no registered subscriber, and for control packets.
		return subscriber.processPacket(packetReader.readPacket());
	}
	
    /**
     * Unreading packet is the method of returning last received packet back into the reading queue,
     * so it will be returned from the {@link #readPacket()} method next time it is called
     * @param packetData Packet to unread
     */
    private void unreadPacket(final byte[] packetData) {
        packetReader.unreadPacket(packetData);
    }
    
	public boolean isOpen() {
	    return !socket.isClosed();
	}

    /**
     * Close the existing connection with Qml Server.
     */
	public void close() throws IOException {
	    // Subscribers are deactivated before the socket closes.
	    subscriber.close();
        socket.close();
    }

    /**
     * Tell the other side which services we want to subscribe to, and wait for the
     * control reply. Packets of other modules received meanwhile are dropped.
     * 
     * @return true if reply was received and valid. 
     */
    boolean initiateAttachHandshake() throws IOException {
        // Loads subscribers on the first call. The names sent are those matching the launch type,
        // and none found is an error.
        subscriber.open();
        
        JQUTFString[] subscribers = subscriber.getSubscribersNames();

        if (subscribers.length == 0) {
            throw new IOException("No QDeclarativeServer services to subscribe are specified");
        }

        final DeclarativePacket request = 
            new DeclarativeRequest(null, 
                    JQDeclarativeServerModules.build(subscribers), true);
            
        writePacket(request);
        
        long timeout = 10000; 
        do { 
            // readPacket blocks until a whole packet arrives. The 10000 budget therefore counts
            // loop turns of 100 ms each, not elapsed time: at most 100 packets are examined.
            final byte[] data = packetReader.readPacket();
            final ByteBuffer buffer =  ByteBuffer.wrap(data);
            buffer.order(ByteOrder.BIG_ENDIAN);
            
            final JQUTFString assignedModule = JQUTFString.build(buffer);
            
            if (DeclarativePacket.DECLARATIVE_CLIENT.equals(assignedModule)) {
                // The control reply is pushed back so the next readPacket hands it to
                // processControlPacket, which activates the listed services.
                unreadPacket(data);
                return true;
            }
            timeout -= 100;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        } while (timeout > 0);
        
        return false;
    }
}
