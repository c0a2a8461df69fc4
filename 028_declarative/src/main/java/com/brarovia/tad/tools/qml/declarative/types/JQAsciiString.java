/*
 * Wraps an interned Java string as a length-prefixed single-byte string for the binary message
 * format that JQUtil reads and writes. getBytes writes a four-byte big-endian length, then one
 * byte per char. build(ByteBuffer) reads that layout back and maps the length -1 to an instance
 * whose value is null. Because values are interned, equals can succeed on reference identity
 * before it falls back to String.equals.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

public final class JQAsciiString implements CharSequence {

    /**
     * Interned empty string: NULL is built from it, and hashCode uses its hash when the value is
     * null.
     */
    private static String EMPTY_VALUE = new String().intern();

    public static JQAsciiString NULL = build(EMPTY_VALUE);

    private final String value;

    private JQAsciiString(String value) {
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

    /**
     * Null and empty values both write the prefix -1 with no payload. "ab" gives six bytes,
     * 0,0,0,2, then one byte each for 'a' and 'b'; the cast keeps only the low 8 bits of each
     * char.
     */
    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(((this.value != null)
            && (this.value.length() != 0) ? this.value.length() : 0)
            + 4);
        buffer.putInt((this.value != null) && (this.value.length() != 0) ? this.value
            .length()
            : -1);
        if (this.value != null) {
            for (int i = 0; i < this.value.length(); i++) {
                buffer.put((byte) this.value.charAt(i));
            }
        }
        return buffer.array();
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof JQAsciiString)) {
            return false;
        }
        String other = ((JQAsciiString) obj).value;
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
            : JQAsciiString.EMPTY_VALUE.hashCode();
    }

    public static JQAsciiString build(String value) {
        return new JQAsciiString(value);
    }

    public static JQAsciiString build(ByteBuffer buffer) {
        int lenght = JQUInt32.build(buffer).intValue();
        /**
         * NULL string should be handled gracefully
         */
        if (lenght == -1) {
            return new JQAsciiString(null);
        }
        // Any length other than -1 must fit in the remaining bytes; this check runs before the
        // array is allocated.
        if ((lenght < 0) || (lenght > buffer.remaining())) {
            throw new IllegalArgumentException("Invalid string length "
                + lenght);
        }
        byte[] bytes = new byte[lenght];
        buffer.get(bytes, 0, lenght);
        // new String(bytes) decodes with the platform default charset.
        return new JQAsciiString(new String(bytes).intern());
    }

    public boolean isNull() {
        // NULL holds the empty string, so isNull is true for both a null value and "".
        if ((this.value == null) || (this.equals(NULL))) {
            return true;
        }
        return false;
    }
}
