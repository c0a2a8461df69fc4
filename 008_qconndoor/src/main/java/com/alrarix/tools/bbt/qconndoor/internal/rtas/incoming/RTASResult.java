package com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;

/**
 * The bytes received from an RTAS server and the status of receiving and reading them.
 */
public class RTASResult {

	private final byte[] data;
	private final HRESULT status;

	public RTASResult(byte[] data, HRESULT status) {
		this.data = data;
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	public HRESULT getStatus() {
		return status;
	}
}
