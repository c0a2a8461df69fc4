package com.alrarix.tools.bbt.qconndoor.internal;

/**
 * Result codes of the connection steps.
 */
public enum HRESULT {
	/** The step succeeded. */
	OK,
	/** The step failed (socket closed, refused, unexpected answer). */
	FAIL,
	/** The received frame does not hold what its header says. */
	INVALID_DATA,
	/** The received frame has an unknown code. */
	INVALID_RTAS_FRAME_CODE,
	/** A redirect feedback whose text is not host:port. */
	INVALID_REDIRECT,
	/** The operation was aborted. */
	ABORT,
	/** The RTAS server refused the user name or password. */
	BAD_LOGIN
}
