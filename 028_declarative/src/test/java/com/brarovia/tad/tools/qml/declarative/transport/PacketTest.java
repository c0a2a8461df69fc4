package com.brarovia.tad.tools.qml.declarative.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.declarative.annotation.JQOptional;
import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQBool;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PacketTest {

    /**
     * The optional field comes last, so a sender may end the packet before it.
     */
    public static class AllTypes {
        @JQType(elementType = JQUInt32.class)
        public JQUInt32 int32;
        @JQType(elementType = JQUInt64.class)
        public JQUInt64 int64;
        @JQType(elementType = JQBool.class)
        public JQBool bool;
        @JQType(elementType = JQAsciiString.class)
        public JQAsciiString ascii;
        @JQType(elementType = JQUTFString.class)
        public List<JQUTFString> utf;
        @JQOptional
        @JQType(elementType = JQUInt32.class)
        public JQUInt32 optional;

        public AllTypes() {
        }
    }

    /**
     * All packets go into one stream, so one underlying read can return more than a single packet.
     */
    private static BufferedInputStream stream(byte[]... packets) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(packets).mapToInt(p -> p.length).sum());
        for (byte[] p : packets) {
            all.put(p);
        }
        return new BufferedInputStream(new ByteArrayInputStream(all.array()));
    }

    @Test
    void eachValueTypeRoundTripsThroughAPacket() throws IOException {
        AllTypes data = new AllTypes();
        data.int32 = JQUInt32.build(-2);
        data.int64 = JQUInt64.build((1L << 40) + 7);
        data.bool = JQBool.build(true);
        data.ascii = JQAsciiString.build("ascii");
        // The null string must come back as a string whose value is null, not as a missing
        // element.
        data.utf = new ArrayList<JQUTFString>(Arrays.asList(JQUTFString.build("Grüße"), JQUTFString.build((String) null)));
        data.optional = JQUInt32.build(9);
        byte[] packet = new DeclarativeRequest(JQCommand.build(JQUTFString.build("Probe"), JQAsciiString.build("set")),
            data).getBytes();

        // two packets in one read: the second is reassembled from what the first left over
        DeclarativePacketReader reader = new DeclarativePacketReader(stream(packet, packet));
        // The second round drops the optional field, so both forms are checked.
        for (int n = 0; n < 2; n++) {
            ByteBuffer b = ByteBuffer.wrap(reader.readPacket());
            assertEquals("Probe", JQUTFString.build(b).toString());
            // remaining() is taken before the int is read. The value therefore counts the bytes
            // after the length field.
            assertEquals(b.remaining() - 4, JQUInt32.build(b).intValue());
            assertEquals("set", JQAsciiString.build(b).toString());
            if (n == 1) {
                b.limit(b.limit() - 4); // a sender that leaves the optional field out
            }
            AllTypes back = JQUtil.deserialize(b, AllTypes.class);
            assertEquals(-2, back.int32.intValue());
            assertEquals((1L << 40) + 7, back.int64.longValue());
            assertTrue(back.bool.getBoolean());
            assertEquals("ascii", back.ascii.toString());
            assertEquals("Grüße", back.utf.get(0).toString());
            assertNull(back.utf.get(1).toString());
            // The first round gets 9 back. The truncated second round leaves the field null.
            assertEquals(n == 0 ? Integer.valueOf(9) : null, back.optional == null ? null : back.optional.intValue());
        }
    }

    @Test
    void lengthShorterThanItsHeaderIsRefused() {
        // A little-endian length of 3, which is less than the 4 bytes of the length itself.
        DeclarativePacketReader reader = new DeclarativePacketReader(stream(new byte[] {3, 0, 0, 0}));
        assertThrows(IOException.class, reader::readPacket);
    }
}
