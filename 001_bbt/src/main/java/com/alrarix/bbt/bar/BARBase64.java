package com.alrarix.bbt.bar;

import java.io.IOException;

/**
 * Provides byte data to base64-string conversion
 */
public class BARBase64 {

    /**
     * Convert byte data to String
     * 
     * @param source byte data
     * @return data encoded to base 64 as string, without trailing padding
     * @throws IOException
     */
    public static String encodeBytes(byte[] source) throws IOException {
        // The flag value 16 is passed to the Base64 helper as given; the regex then strips every
        // trailing '=' so the result carries no padding, e.g. two input bytes give three
        // characters instead of four.
        String res = Base64.encodeBytes(source, 0, source.length, 16);
        res = res.replaceAll("=*$", "");
        return res;
    }
}
