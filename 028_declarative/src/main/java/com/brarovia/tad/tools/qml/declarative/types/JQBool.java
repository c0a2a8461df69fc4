/*
 * Boxes a boolean as one wire byte: toBytes writes 0x01 or 0x00, and build(ByteBuffer) reads one
 * byte back.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

public final class JQBool {

    public static final byte TRUE = 0x01;

    public static final byte FALSE = 0x00;

    public static final int SIZE = 1;

    private final boolean value;

    private JQBool(boolean value) {
        this.value = value;
    }

    public boolean getBoolean() {
        return this.value;
    }

    public final byte[] toBytes() {
        return new byte[] {this.value ? TRUE : FALSE};
    }

    public static JQBool build(boolean value) {
        return new JQBool(value);
    }

    public static JQBool build(ByteBuffer buffer) {
        // Any nonzero byte decodes as true, not only 0x01.
        return new JQBool(buffer.get() != FALSE ? true : false);
    }
}
