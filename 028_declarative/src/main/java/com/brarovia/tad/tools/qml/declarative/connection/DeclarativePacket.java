/*
 * Turns a debug command and its payload into a framed byte packet for the declarative debug
 * connection. getBytes picks the frame: a handshake frame under the server module name, or a
 * normal frame under the command's own module with an extra length field for the payload. Each
 * frame starts with its total length as a little-endian 32-bit value. The payload is built by
 * serializeCommand in one static buffer shared by all packets, so that method is synchronized.
 * When the QDECLARATIVE_PACKET_LOGGING system property is "true", the finished bytes are also
 * written to files.
 */
package com.brarovia.tad.tools.qml.declarative.connection;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;
import com.brarovia.tad.tools.wst.jsdt.debug.transport.packet.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;

/**
 * This class acts as an abstraction of the declarative debug packet defined.
 *
 */
public abstract class DeclarativePacket implements Packet {

	/**
	 * This flag is used to enable packet logging to a file for debugging purposes.
	 */
	private static boolean packetLogging = Boolean.valueOf(System.getProperty("QDECLARATIVE_PACKET_LOGGING"));
	
    /**
     * Size of the little-endian total-length prefix. createPacket also counts the payload length
     * field as this many bytes.
     */
    public static final int HEADER_LENGTH = 4;
    public static final JQUTFString DECLARATIVE_SERVER = JQUTFString.build("QDeclarativeDebugServer");
    public static final JQUTFString DECLARATIVE_CLIENT = JQUTFString.build("QDeclarativeDebugClient");
    
    public static final JQUTFString CMD_DISCONNECT = null;
    
    private final JQCommand command;
    private final Object data;
    private final String type;
    private final boolean handShake;
    
    public DeclarativePacket(String type, JQCommand command, Object data) {
    	this(type,command,data,false);
    }
    
    public DeclarativePacket(String type, JQCommand command, Object data, boolean handShake) {
        this.command = command;
        this.data = data;
        this.type = type;
        this.handShake = handShake;
    }

    /**
     * Returns null when there is no command. createPacket calls getBytes() on this result, so a
     * non-handshake packet needs a command.
     */
    public JQUTFString getModule() {
        return (command!=null) ? command.module : null;
    }
    
    public JQCommand getJQCommand() {
        return command;
    }

    public String getCommand() {
        return toString();
    }
    
    /**
     * Dereferences command, so a packet built with a null command cannot be printed or report its
     * command name.
     */
    public String toString() {
        return command.toString();
    }

    public Map<String, String> getArguments() {
        return Collections.emptyMap();
    }
    
    public Object getData() {
        return data;
    }
    
    public byte[] getBytes() {
        if (isHandShake()) {
            // A handshake frame always uses DECLARATIVE_SERVER as its module and sends no command
            // name, only the serialized data.
            return createHandshakePacket(DECLARATIVE_SERVER, serializeCommand(null,data));
        }
        return createPacket(serializeCommand(command.command, data));
    }
    
    public String getType() { 
        return type;
    }
    
    public boolean isHandShake() {
        return handShake;
    }

    
    byte[] createHandshakePacket(JQUTFString module, byte[] data) {
        byte[] moduleData = module.getBytes();
        // The length includes the 4-byte prefix itself. For example, a 10-byte module and 6 bytes
        // of data give 20.
        int length = moduleData.length+data.length+HEADER_LENGTH;
        
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(writeLEUint32(length));
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(moduleData);
        buffer.put(data);
        
        if (packetLogging) {
        	log(buffer.array());
        }
        
        return buffer.array();
    }
    
    byte[] createPacket(byte[] data) {
        byte[] moduleData = getModule().getBytes();
        // Adds two headers: the total-length prefix and the payload length field. For example, a
        // 10-byte module and 6 bytes of data give 10 + 6 + 4 + 4 = 24.
        int length = moduleData.length+data.length+HEADER_LENGTH + HEADER_LENGTH;
        
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(writeLEUint32(length));
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(moduleData);
        // The payload length is written just before the payload, so the reader can find where the
        // data ends after the module name.
        buffer.put(JQUInt32.build(data.length).toBytes());
        buffer.put(data);
        
        if (packetLogging) { 
        	log(buffer.array());
        }
        
        return buffer.array();
    }
    
    /**
     * One 65535-byte buffer is reused by every call, so the command bytes plus the serialized data
     * must fit in it.
     */
    private static final ByteBuffer bb = ByteBuffer.allocate(65535);
    public static synchronized byte[] serializeCommand(JQAsciiString command, Object data) {
        
        // Resets the position so output from an earlier call is not included.
        bb.clear();
        byte[] cmd = null;
        
        if (command != null) {
            cmd = command.getBytes();
            // A command with no data is sent as just its name bytes, and the shared buffer is not
            // used.
            if (data==null) {
                return cmd;
            } else {
                bb.put(cmd);
            }
        }
        
        // The runtime class of data is passed to the serializer, so data must be non-null whenever
        // command is null or data is serialized.
        JQUtil.serialize(bb, data, data.getClass());
        
        // Copies only the bytes written so far, because the shared buffer is overwritten by the
        // next call.
        byte[] out = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, out, 0, out.length);
        return out;
    }

    public Map<String, String> toJSON() {
        return Collections.emptyMap();
    }
    
    /**
     * Least significant byte first. For example, 300 (0x12C) becomes 0x2C, 0x01, 0x00, 0x00.
     */
    private static byte[] writeLEUint32(int value) {
        return new byte [] {
                (byte) (value & 0xff),
                (byte) ((value >>> 8) & 0xff),
                (byte) ((value >>> 16) & 0xff),
                (byte) ((value >>> 24) & 0xff)
        };
    }
    
    private static void log(byte[] data) {
    	try {
    		int i = 0;
        	File f;
    		// Counts up from 0 to the first numbered file name that does not exist yet, so earlier
    		// logs are kept.
    		while ((f = new File("d:\\sent_packet"+i+".txt")).exists()) {
        		i++;
        	}
        	
    		FileOutputStream fos = new FileOutputStream(f);
    		
    		fos.write(data);
    		fos.close();
    		
    		// This fixed-name file is overwritten on each call, so it always holds the latest
    		// packet.
    		File f1 = new File("d:\\new_packet.txt");
    		FileOutputStream fos1 = new FileOutputStream(f1);
    		
    		fos1.write(data);
    		fos1.close();
    		
    	}catch (IOException e) {
    	}
    }
}
