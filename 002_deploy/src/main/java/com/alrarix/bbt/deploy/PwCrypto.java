package com.alrarix.bbt.deploy;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PwCrypto {

	public static final int ALGORITHM_SHA1_V1 = 0;
	public static final int ALGORITHM_SHA1_V2 = 1;
	public static final int ALGORITHM_SHA512_V2 = 2;

	private final static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	// Takes a byte array as input and returns its upper-case hex form.
	// Each input byte becomes two hex characters, in input order.
	private final static String hexEncode(byte[] buffer) {
		StringBuffer sb = new StringBuffer();
		for (byte entry : buffer) {
			// The mask and unsigned shift keep negative bytes in range 0..15; 0xAB becomes "AB".
			sb.append(HEX_CHARS[(0xf0 & entry) >>> 4]);
			sb.append(HEX_CHARS[0xf & entry]);
		}
		return sb.toString();
	}

	//
	// Input 8 byte salt.
	// Input 32 bit iterations count
	// Input the password bytes.
	// Each round hashes the little-endian round counter, the salt and the
	// previous result; output is the final digest.
	//
	private static byte[] HashPasswordV2(int hash_algorithm, byte[] salt,
			int iterations, byte[] password)
			throws NoSuchAlgorithmException {
		int i = 0;
		byte[] data_p = password;
		// The do-while runs at least one round, so an iteration count of zero or less still hashes
		// once, with counter 0.
		do {
			ByteBuffer buf = ByteBuffer.allocate(4 + salt.length
					+ data_p.length);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(i);
			buf.put(salt);
			buf.put(data_p);

			// Any algorithm value other than the two V2 constants leaves data_p unchanged, so the
			// input is returned as is.
			if (hash_algorithm == ALGORITHM_SHA1_V2) {
				data_p = sha1(buf.array());
			} else if (hash_algorithm == ALGORITHM_SHA512_V2) {
				data_p = sha512(buf.array());
			}
		} while (++i < iterations);
		return data_p;
	}

	private static byte[] sha1(byte[] plaintext)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(plaintext);
		return md.digest();
	}

	static byte[] sha512(byte[] plaintext) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-512");
		md.update(plaintext);
		return md.digest();
	}

	public static String hashAndEncode(String password, int hashalg, String salt,
			int icount, String challenge)
	        throws NoSuchAlgorithmException {
		// A leading sign byte from BigInteger is dropped by the copy below when the value fills 8
		// bytes; shorter values are zero-padded on the left, so "1F" gives seven zero bytes then
		// 0x1F.
		byte[] bibytes = new BigInteger(salt, 16).toByteArray();
		// preserve the least significant 8 bytes of the value
		byte[] saltbytes = new byte[8];
		final int max = Math.min(bibytes.length, saltbytes.length);
		// Copies from the end of both arrays, keeping at most the last 8 bytes of a longer value.
		for (int i = 1; i <= max; i++) {
			saltbytes[saltbytes.length - i] = bibytes[bibytes.length - i];
		}
		// String.getBytes() here uses the platform default charset, so non-ASCII passwords or
		// challenges hash differently on hosts with different defaults.
		return hashAndEncode(password.getBytes(), hashalg, saltbytes, icount, challenge.getBytes());
	}
	
	public static String hashAndEncode(byte[] password, int hashalg, byte[] salt,
			int icount, byte[] challenge)
			throws NoSuchAlgorithmException {
		byte[] hash;
		if (hashalg == PwCrypto.ALGORITHM_SHA1_V1) {
			hash = sha1(password);
		} else {
			hash = HashPasswordV2(hashalg, salt, icount, password);
		}
		// With a non-empty challenge the result is hash(challenge || hash) using the same scheme;
		// an empty challenge returns the plain password hash.
		if (challenge.length > 0) {
			ByteBuffer buf = ByteBuffer.allocate(hash.length + challenge.length);
			buf.put(challenge);
			buf.put(hash);
			if (hashalg == PwCrypto.ALGORITHM_SHA1_V1) {
				hash = sha1(buf.array());
			} else {
				// The V2 path reruns the full iteration count over the challenge-prefixed hash,
				// with the same salt.
				hash = HashPasswordV2(hashalg, salt, icount, buf.array());
			}
		}
		return hexEncode(hash);
	}
}
