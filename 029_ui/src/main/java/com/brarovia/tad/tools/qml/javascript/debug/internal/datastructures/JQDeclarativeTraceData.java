package com.brarovia.tad.tools.qml.javascript.debug.internal.datastructures;

import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.nio.ByteBuffer;

/**
 * One message of the profiler service: a 4-byte length, the time in nanoseconds (8 bytes), the
 * message type and the range type (4 bytes each); a RangeData message adds its text, a
 * RangeLocation message the url of the document and a 4-byte line.
 */
public final class JQDeclarativeTraceData {

    /** Message types, in the order of their codes on the wire. */
    public static enum MessageType {
        /**
         * Ordinals are the wire codes, so members must not be reordered or inserted. A code
         * outside 0..5 throws ArrayIndexOutOfBoundsException.
         */
        Event, RangeStart, RangeData, RangeLocation, RangeEnd, Complete
    }

    /** Range types, in the order of their codes on the wire; Invalid stands for any other code. */
    public static enum Type {
        /**
         * Invalid must stay last, because its ordinal is the bound for known codes.
         */
        Painting, Compiling, Creating, Binding, HandlingSignal, Invalid
    }

    /** Nanoseconds since recording started. */
    public Long time;

    /** The RangeData text or the RangeLocation url, else null. */
    public JQUTFString detailData;

    /** The RangeLocation line. */
    public int line;

    private MessageType messageType;

    private Type type;

    public MessageType getMessageType() {
        return messageType;
    }

    public Type getType() {
        return type;
    }

    public static JQDeclarativeTraceData build(ByteBuffer buffer) {
        JQDeclarativeTraceData data = new JQDeclarativeTraceData();
        // Read only to advance past the length.
        JQUInt32.build(buffer); // the message's length
        data.time = JQUInt64.build(buffer).longValue();
        data.messageType = MessageType.values()[JQUInt32.build(buffer).intValue()];
        int range = JQUInt32.build(buffer).intValue();
        // Code 3 gives Binding. Codes 5, 7 and -1 all give Invalid.
        data.type = range >= 0 && range < Type.Invalid.ordinal() ? Type.values()[range] : Type.Invalid;
        // The text or url comes before the line, in wire order.
        if (data.messageType == MessageType.RangeData || data.messageType == MessageType.RangeLocation) {
            data.detailData = JQUTFString.build(buffer);
        }
        if (data.messageType == MessageType.RangeLocation) {
            data.line = JQUInt32.build(buffer).intValue();
        }
        return data;
    }

    @Override
    public String toString() {
        return "JQDeclarativeTraceData[" + messageType + "," + type + ",time=" + time //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + (detailData != null ? ",detail=" + detailData : "") //$NON-NLS-1$ //$NON-NLS-2$
            + (messageType == MessageType.RangeLocation ? ",line=" + line : "") + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
