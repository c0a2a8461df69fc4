package com.alrarix.bbt.bar;

/**
 * Base64 encoding of byte ranges, handing on to java.util.Base64.
 */
public class Base64 {
    /** Encode with the URL- and file-name-safe alphabet ('-' and '_' instead of '+' and '/'). */
    public static final int URL_SAFE = 16;

    /**
     * Only the URL_SAFE bit of options is read; any other bits are ignored.
     */
    public static String encodeBytes(byte[] source, int off, int len, int options) {
        java.util.Base64.Encoder encoder = (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder()
                : java.util.Base64.getEncoder();
        // Only the given range is encoded: off 2 and len 3 encode source[2], source[3] and
        // source[4].
        return encoder.encodeToString(java.util.Arrays.copyOfRange(source, off, off + len));
    }
}
