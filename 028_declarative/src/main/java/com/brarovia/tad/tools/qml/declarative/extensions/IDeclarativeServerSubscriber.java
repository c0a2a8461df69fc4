package com.brarovia.tad.tools.qml.declarative.extensions;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Interface that needs to be implemented in order to be able to consume the messages
 * received from a given QDeclarativeServerService
 * 
 */
public interface IDeclarativeServerSubscriber {

    /**
     * Handed to serviceActivated. In DeclarativeSubscriber, sendMessage throws IOException once
     * the debug session has been removed.
     */
    public interface IDeclarativeServer {
    	
        /**
         * Use this method to send a message
         * @param packet The packet to send
         * @throws IOException A problem with the connection while sending
         */
        void sendMessage(DeclarativePacket packet) throws IOException;
    }

	/**
	 * Called when the service has been initialized and started, and is ready to start communicating with the clients
	 * @param declarativeServer the interface used to send messages to the client.
	 */
	void serviceActivated(IDeclarativeServer declarativeServer);

	/**
	 * Called when a client has disconnected and the service should release any references to open resources/clients and
	 * terminate any underlying resources. 
	 */
	void serviceDeactivated();
	
	/**
	 * Called when a message has been received for this service.
	 * @param moduleName the module name
	 * @param message the response message on RawData element from the declarative server
	 * @return optional message to send back to the server. Use null if no response is needed.
	 * @throws IOException errors interpreting the message
	 */
	DeclarativePacket messageReceived(JQUTFString moduleName, ByteBuffer message) throws IOException;

	
    /**
     * Property names fired by DeclarativeSubscriber. ADDED and ACTIVATED carry the module name as
     * the new value; DEACTIVATED and REMOVED carry it as the old value.
     */
    public static final String PROP_SUBSCRIBER_ADDED = "subscriber_added";
    public static final String PROP_SUBSCRIBER_REMOVED = "subscriber_removed";
    public static final String PROP_SUBSCRIBER_ACTIVATED = "subscriber_activated";
    public static final String PROP_SUBSCRIBER_DEACTIVATED = "subscriber_deactivated";
	
}
