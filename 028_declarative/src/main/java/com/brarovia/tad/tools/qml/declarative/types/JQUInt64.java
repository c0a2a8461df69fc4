package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

/**
 * Eight-byte integer on the wire, big-endian.
 */
public final class JQUInt64 {

    public static final int SIZE = 8;

    private final long value;

    private JQUInt64(long value) {
        this.value = value;
    }

    public long longValue() {
        return this.value;
    }

    public final byte[] toBytes() {
        // ByteBuffer.allocate is big-endian, so (1L << 40) + 7 becomes 00 00 01 00 00 00 00 07.
        return ByteBuffer.allocate(SIZE).putLong(this.value).array();
    }

    public static JQUInt64 build(long value) {
        return new JQUInt64(value);
    }

    /**
     * Reads eight bytes at the buffer's position and advances it, in the buffer's own byte order.
     */
    public static JQUInt64 build(ByteBuffer buffer) {
        return new JQUInt64(buffer.getLong());
    }
}
