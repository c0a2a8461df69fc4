package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;

/**
 * Events are packets in JQDeclarative sent from the server to the client.
 * The JQDeclarative {type} is always 'event'.
 */
public class DeclarativeEvent extends DeclarativePacket {

	/**
	 * Type string every constructor of this class hands to DeclarativePacket.
	 */
	public static String TYPE = "event";

    public DeclarativeEvent(JQCommand command, Object data) {
        super(TYPE, command, data);
    }

    public Object getBody() {
        return null;
    }
}
