/*
 * Wraps an interned string for the binary format as UTF-16 code units. getBytes writes a four-byte
 * big-endian byte count, then two big-endian bytes per char, and build(ByteBuffer) reads the same
 * layout. Null and empty values write -1, which reads back as a null value. Interning lets equals
 * short-cut on reference identity.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

public final class JQUTFString implements CharSequence {

    private static String EMPTY_VALUE = new String().intern();

    private final String value;

    private JQUTFString(String value) {
        this.value = value != null ? value.intern() : value;
    }

    @Override
    public int length() {
        return this.value != null ? this.value.length() : 0;
    }

    @Override
    public char charAt(int index) {
        return this.value != null ? this.value.charAt(index) : null;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return this.value != null ? this.value.subSequence(start, end) : null;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public byte[] getBytes() {
        // The prefix counts bytes, not chars: "hi" writes 0,0,0,4, then four payload bytes, eight
        // bytes in all.
        ByteBuffer buffer = ByteBuffer.allocate(((this.value != null)
            && (this.value.length() != 0) ? this.value.length() * 2 : 0)
            + 4);
        buffer.putInt((this.value != null) && (this.value.length() != 0) ? this.value
            .length() * 2 : -1);
        if (this.value != null) {
            for (int i = 0; i < this.value.length(); i++) {
                buffer.putChar(this.value.charAt(i));
            }
        }
        return buffer.array();
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof JQUTFString)) {
            return false;
        }
        String other = ((JQUTFString) obj).value;
        if (other == this.value) {
            return true;
        }
        if (this.value != null) {
            return this.value.equals(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.value != null ? this.value.hashCode()
            : JQUTFString.EMPTY_VALUE.hashCode();
    }

    public static JQUTFString build(String value) {
        return new JQUTFString(value);
    }

    public static JQUTFString build(ByteBuffer buffer) {
        int byteLength = JQUInt32.build(buffer).intValue();
        if (byteLength == -1) {
            return new JQUTFString(null);
        }
        // Integer division rounds down: a byte count of 5 reads two chars and leaves the last byte
        // in the buffer.
        int lenght = byteLength / 2;
        StringBuilder sbuffer = new StringBuilder();
        for (int i = 0; i < lenght; i++) {
            // Each getChar consumes two bytes in the buffer's byte order.
            sbuffer.append(buffer.getChar());
        }
        return new JQUTFString(sbuffer.toString());
    }
}
