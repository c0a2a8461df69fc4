package com.alrarix.tools.bbt.qconndoor.internal.target.incoming;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;

/**
 * The bytes received from the target and the status of receiving and reading them.
 */
public class SecureTargetResult {

	private final byte[] data;
	private final HRESULT status;

	public SecureTargetResult(byte[] data, HRESULT status) {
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
