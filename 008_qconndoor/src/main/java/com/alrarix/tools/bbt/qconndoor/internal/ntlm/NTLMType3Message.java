package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The NTLM authenticate (type 3) message, little-endian: the LM and NTLM responses to the
 * server challenge, the user and the workstation (Unicode).
 */
public class NTLMType3Message {

	/**
	 * 8 byte signature, 4 byte type, six 8 byte fields and 4 byte flags: 8 + 4 + 48 + 4 = 64; the
	 * data starts here.
	 */
	private static final int HEADER_SIZE = 64;
	private static final int FLAGS = INTLMConstants.UNICODE | INTLMConstants.REQUEST_TARGET | INTLMConstants.NEGOTIATE_NTLM;
	private static final byte[] LM_MAGIC = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$

	private final byte[] payload;

	public NTLMType3Message(String username, String password, String workstation, byte[] serverChallenge) throws Exception {
		byte[] lmResponse = response(lmHash(password), serverChallenge);
		byte[] ntResponse = response(ntHash(password), serverChallenge);
		byte[] user = username.getBytes(INTLMConstants.UNICODE_CHARSET_NAME);
		byte[] host = workstation.getBytes(INTLMConstants.UNICODE_CHARSET_NAME);

		// The data goes user, host, LM response, NT response; the offsets written below must match
		// the put order at the end.
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + user.length + host.length + lmResponse.length + ntResponse.length)
				.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(INTLMConstants.NTLMSSP_SIGNATURE);
		buffer.putInt(INTLMConstants.TYPE3_MESSAGE);
		int lmOffset = HEADER_SIZE + user.length + host.length;
		field(buffer, lmResponse.length, lmOffset);
		field(buffer, ntResponse.length, lmOffset + lmResponse.length);
		// The domain is empty: length 0 at the start of the data.
		field(buffer, 0, HEADER_SIZE); // domain
		field(buffer, user.length, HEADER_SIZE);
		field(buffer, host.length, HEADER_SIZE + user.length);
		// No session key: length 0, pointing at the end of the message.
		field(buffer, 0, buffer.capacity()); // session key
		buffer.putInt(FLAGS);
		buffer.put(user).put(host).put(lmResponse).put(ntResponse);
		payload = buffer.array();
	}

	public byte[] getPayload() {
		return payload;
	}

	private static void field(ByteBuffer buffer, int length, int offset) {
		buffer.putShort((short) length).putShort((short) length).putInt(offset);
	}

	private static byte[] lmHash(String password) throws Exception {
		// Upper-cased ASCII, characters outside ASCII become '?', cut or zero-padded to 14 bytes:
		// two 7 byte DES keys, each encrypting the magic constant.
		byte[] key = Arrays.copyOf(password.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII), 14);
		byte[] hash = new byte[16];
		System.arraycopy(des(key, 0, LM_MAGIC), 0, hash, 0, 8);
		System.arraycopy(des(key, 7, LM_MAGIC), 0, hash, 8, 8);
		return hash;
	}

	private static byte[] ntHash(String password) {
		// No case change and no length limit, unlike the LM hash.
		byte[] unicode = password.getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(unicode, 0, unicode.length);
		byte[] hash = new byte[16];
		md4.doFinal(hash, 0);
		return hash;
	}

	/** The 16 byte hash, padded to 21, as three DES keys over the challenge. */
	private static byte[] response(byte[] hash, byte[] challenge) throws Exception {
		// Only the first 8 bytes of the challenge are used; each key yields 8 bytes, 3 × 8 = 24.
		byte[] keys = Arrays.copyOf(hash, 21);
		byte[] response = new byte[24];
		for (int i = 0; i < 3; i++) {
			System.arraycopy(des(keys, i * 7, challenge), 0, response, i * 8, 8);
		}
		return response;
	}

	/** DES of data with the 56 bit key at offset, spread over 8 bytes. */
	private static byte[] des(byte[] key, int offset, byte[] data) throws Exception {
		byte[] desKey = new byte[8];
		desKey[0] = key[offset];
		for (int i = 1; i < 7; i++) {
			// Each key byte takes 7 bits; desKey[1] holds the last bit of byte 0 and the first six
			// of byte 1. The low bit is DES parity, which DES ignores.
			desKey[i] = (byte) ((key[offset + i - 1] << (8 - i)) | ((key[offset + i] & 0xFF) >>> i));
		}
		// The last 7 bits of the 56 bit key.
		desKey[7] = (byte) (key[offset + 6] << 1);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding"); //$NON-NLS-1$
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES")); //$NON-NLS-1$
		// ECB without padding over exactly 8 bytes; data shorter than 8 throws.
		return cipher.doFinal(data, 0, 8);
	}
}
