package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;

/**
 * A frame read from the target: big-endian header of length, version and code (2 bytes each).
 */
public class SecureTargetIncomingFrame extends SecureTargetResult {

	private final char code;

	public SecureTargetIncomingFrame(byte[] data, char version, char code) {
		super(data, HRESULT.OK);
		this.code = code;
	}

	public char getCode() {
		return code;
	}
}
