package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The decrypted challenge and its signature. The blob is the target's list of items, each a
 * big-endian 2 byte length and its bytes; item 2 is the session key.
 */
public class RTASDecryptResponse extends RTASIncomingFrame {

	private final byte[] decryptedBlob;
	private final byte[] blobSignature;

	public RTASDecryptResponse(byte[] data, char version, char code, byte[] decryptedBlob, byte[] blobSignature) {
		super(data, version, code);
		this.decryptedBlob = decryptedBlob;
		this.blobSignature = blobSignature;
	}

	public byte[] getDecryptedBlob() {
		return decryptedBlob;
	}

	public byte[] getBlobSignature() {
		return blobSignature;
	}

	/**
	 * @param index the item's place in the blob, from 0.
	 * @return the item, or null when the blob holds fewer items.
	 */
	public byte[] getChallengeItem(int index) {
		ByteBuffer buffer = ByteBuffer.wrap(decryptedBlob);
		try {
			for (int i = 0;; i++) {
				// Unsigned big-endian length, 0 to 65535. Example: 00 02 'a' 'b' 00 01 'c' gives
				// item 0 "ab" and item 1 "c".
				byte[] item = new byte[buffer.getShort() & 0xFFFF];
				buffer.get(item);
				if (i == index) {
					return item;
				}
			}
		} catch (BufferUnderflowException e) {
			return null;
		}
	}
}
