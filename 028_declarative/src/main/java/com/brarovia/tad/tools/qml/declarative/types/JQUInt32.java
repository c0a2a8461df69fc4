package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

/**
 * Four-byte integer on the wire, big-endian; read back as a signed int, so -1 stays -1.
 */
public final class JQUInt32 {

    public static final int SIZE = 4;

    private final int value;

    private JQUInt32(int value) {
        this.value = value;
    }

    public int intValue() {
        return this.value;
    }

    /**
     * ByteBuffer.allocate is big-endian, so 1 becomes 00 00 00 01 and -2 becomes FF FF FF FE.
     */
    public final byte[] toBytes() {
        return ByteBuffer.allocate(SIZE).putInt(this.value).array();
    }

    public static JQUInt32 build(int value) {
        return new JQUInt32(value);
    }

    /**
     * Reads four bytes at the buffer's position and advances it, in the buffer's own byte order.
     */
    public static JQUInt32 build(ByteBuffer buffer) {
        return new JQUInt32(buffer.getInt());
    }
}
