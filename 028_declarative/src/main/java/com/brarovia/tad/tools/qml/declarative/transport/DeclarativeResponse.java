package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.packet.Response;

import java.util.Collections;
import java.util.Map;

/**
 * Responses are sent from the server to the client after the server processes a request.
 * A response may carry the sequence number of the request it belongs to.
 */
public class DeclarativeResponse extends DeclarativePacket implements Response {

	public static String TYPE = "response";

	private final int sequence;

    /**
     * Without a request sequence, getRequestSequence reports -1.
     */
    public DeclarativeResponse(JQCommand command, Object data) {
		this(-1, command, data);
	}

	public DeclarativeResponse(int sequence, JQCommand command, Object data) {
		super(TYPE, command, data);
		this.sequence = sequence;

	}

	/**
	 * Used when the command associated with this is null but it's still called a response
	 */
    DeclarativeResponse(Object data) {
        // Package-private. The command stays null and the sequence is -1, which matches the public
        // two-argument form given a null command.
        super(TYPE, null, data);
        sequence = -1;
    }

	public int getRequestSequence() {
		return sequence;
	}

    public Map<String, String> getBody() {
        return Collections.emptyMap();    
    }

    public boolean isSuccess() {
	    return true;
	}

    public boolean isRunning() {
	    return true;
	}
}
