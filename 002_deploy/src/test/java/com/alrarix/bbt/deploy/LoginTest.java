package com.alrarix.bbt.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

/** The password hash of the login and the cookie kept between runs. */
class LoginTest {

    /**
     * One hash round is SHA-512 over the round number as 4 little-endian bytes, then the salt,
     * then the data.
     */
    static byte[] round(int i, byte[] salt, byte[] data) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-512");
        sha.update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array());
        sha.update(salt);
        return sha.digest(data);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    void passwordHashRoundsOverSaltAndChallenge() throws Exception {
        // Salt "1F" read as 8 big-endian bytes.
        byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0x1f };
        byte[] first = round(1, salt, round(0, salt, "pw".getBytes()));
        // The challenge bytes come before the password hash, and the result goes through the
        // rounds again.
        byte[] challenged = ByteBuffer.allocate(2 + first.length).put("ab".getBytes()).put(first).array();
        String expected = hex(round(1, salt, round(0, salt, challenged)));
        assertEquals(expected, PwCrypto.hashAndEncode("pw", PwCrypto.ALGORITHM_SHA512_V2, "1F", 2, "ab"));
        // only the 8 low bytes of a longer salt count, and no challenge leaves the password hash
        assertEquals(expected, PwCrypto.hashAndEncode("pw", PwCrypto.ALGORITHM_SHA512_V2, "AA000000000000001F", 2, "ab"));
        assertEquals(hex(first), PwCrypto.hashAndEncode("pw", PwCrypto.ALGORITHM_SHA512_V2, "1F", 2, ""));
        // A count of 0 still runs one round.
        assertEquals(hex(round(0, salt, "pw".getBytes())), PwCrypto.hashAndEncode("pw", PwCrypto.ALGORITHM_SHA512_V2, "1F", 0, ""));
    }

    @Test
    void keptCookieIsDroppedWhenThePasswordChangesOrLoginFails() {
        AuthCookieFile auth = new AuthCookieFile("10.1.2.3", "pw");
        auth.storeAuthCookie(new BasicClientCookie("dtmauth", "abc"));
        assertEquals("abc", new AuthCookieFile("10.1.2.3", "pw").getAuthCookie().getValue());
        // Without a password the kept cookie is still read, with the host as its domain.
        assertEquals("10.1.2.3", new AuthCookieFile("10.1.2.3", null).getAuthCookie().getDomain());
        // A different password drops the kept cookie, so the next line finds none either.
        assertNull(new AuthCookieFile("10.1.2.3", "other").getAuthCookie());
        assertNull(auth.getAuthCookie());
        auth.setPending();
        // Validating while still pending leaves no kept cookie value.
        auth.validateAuthCookie();
        assertNull(auth.getCookieValue());
    }
}
