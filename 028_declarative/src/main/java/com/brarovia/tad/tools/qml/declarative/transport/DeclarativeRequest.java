package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDummyRequest;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQNumberedRequest;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.packet.Request;

import java.util.Collections;
import java.util.Map;

/**
 * Requests are sent from the client to the server.
 * Every request except dummy requests has a sequence number.
 */
public class DeclarativeRequest extends DeclarativePacket implements Request {

	public static String TYPE = "request";

	private final int sequence;

	/**
	 * Shared by all requests. Numbers start at 1, and -1 is reserved for dummy requests.
	 */
	private static int currentSequence = 0;

    public DeclarativeRequest(JQCommand command) {
        this(command, null);
    }

    public DeclarativeRequest(JQCommand command, Object data) {
        this(command, data, false);
    }

	/**
	 * Dummy data gets sequence -1 and takes no number from the counter. isHandShake is only passed
	 * on to the superclass.
	 */
	public DeclarativeRequest(JQCommand command, Object data, boolean isHandShake) {
		super(TYPE, command, data, isHandShake);
        // Dummy requests do not require request id. Other request types can implement JQNumberedRequest
        // and set Id of request at construction time
        sequence = data != null && (data instanceof JQDummyRequest) ? -1 : nextSequence();
        // Numbered data receives its id after the sequence is fixed. Data that is both dummy and
        // numbered receives -1.
        if (data != null && (data instanceof JQNumberedRequest)) {
            ((JQNumberedRequest)data).setRequestId(sequence);
        }
	}

	/**
	 * Synchronized so requests built on different threads never get the same number.
	 */
	private static synchronized int nextSequence() {
		return ++currentSequence;
	}

	/**
	 * Get the sequence of the request.
	 */
	public int getSequence() {
		return sequence;
	}

    @Override
	public Map<String, String> getArguments() {
	    return Collections.emptyMap();    
	}
}
