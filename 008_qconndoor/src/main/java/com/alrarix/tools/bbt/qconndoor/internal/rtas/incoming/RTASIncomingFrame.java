package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;

/**
 * A frame read from an RTAS server: little-endian header of length (4 bytes), version and code
 * (2 bytes each).
 */
public class RTASIncomingFrame extends RTASResult {

	private final char code;

	public RTASIncomingFrame(byte[] data, char version, char code) {
		super(data, HRESULT.OK);
		this.code = code;
	}

	public char getCode() {
		return code;
	}

	public String toString() {
		return getClass().getSimpleName() + " code " + (int) code; //$NON-NLS-1$
	}
}
