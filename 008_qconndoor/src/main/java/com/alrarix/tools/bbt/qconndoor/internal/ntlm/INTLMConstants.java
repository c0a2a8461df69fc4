/*
 * Holds the fixed values that NTLM message code shares: the signature every message opens with,
 * message type numbers, sizes, negotiation flag bits and the charset for strings. NTLMType2Message
 * checks the signature and the type 2 number against these and decodes strings with the charset.
 */
package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

/**
 * Defines various constants used by the NTLM protocol.
 * 
 */
public interface INTLMConstants {

	/**
	 * Seven ASCII letters and a closing zero byte, which is why NTLMSSP_SIGNATURE_SIZE is 8.
	 */
	static final byte[] NTLMSSP_SIGNATURE = new byte[] { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	static final int NTLMSSP_SIGNATURE_SIZE = 8;
	
	static final int TYPE1_MESSAGE = 0x00000001;
	static final int TYPE2_MESSAGE = 0x00000002;
	static final int TYPE3_MESSAGE = 0x00000003;
	static final int MESSAGE_TYPE_SIZE = 4;
	
	static final int MAX_LENGTH = 2048;
	
	static final int CHALLENGE_LENGTH = 8;
	
	static final byte[] DEFAULT_OS_STRUCTURE = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0x0f };
	
	// Option flags for the negotiation 	
	static final int UNICODE = 0x00000001;
	/**
	 * Like UNICODE, each flag is one distinct bit, so flags combine with | and are tested with &.
	 */
	static final int OEM = 0x00000002;
	static final int REQUEST_TARGET = 0x00000004;
	static final int UNKNOWN_0x00000008 = 0x00000008;
	static final int NEGOTIATE_SIGN = 0x00000010;
	static final int NEGOTIATE_SEAL = 0x00000020;
	static final int NEGOTIATE_DATAGRAM = 0x00000040;
	static final int NEGOTIATE_LAN_MANAGER = 0x00000080;
	static final int NEGOTIATE_NETWARE = 0x00000100;
	static final int NEGOTIATE_NTLM = 0x00000200;
	static final int UNKNOWN_0x00000400 = 0x00000400;
	static final int NEGOTIATE_ANONYMOUS = 0x00000800;
	static final int NEGOTIATE_DOMAIN_SUPPLIED = 0x00001000;
	static final int NEGOTIATE_WORKSTATION_SUPPLIED = 0x00002000;
	static final int NEGOTIATE_LOCAL_CALL = 0x00004000;
	static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
	static final int TARGET_TYPE_DOMAIN = 0x00010000;
	static final int TARGET_TYPE_SERVER = 0x00020000;
	static final int TARGET_TYPE_SHARE = 0x00040000;
	static final int NEGOTIATE_NTLM2_KEY = 0x00080000;
	static final int REQUEST_INIT_RESPONSE = 0x00100000;
	static final int REQUEST_ACCEPT_RESPONSE = 0x00200000;
	static final int REQUEST_NONNT_SESSION_KEY = 0x00400000;
	static final int NEGOTIATE_TARGET_INFO = 0x00800000;
	static final int UNKNOWN_0x01000000 = 0x01000000;
	static final int UNKNOWN_0x02000000 = 0x02000000;
	static final int UNKNOWN_0x04000000 = 0x04000000;
	static final int UNKNOWN_0x08000000 = 0x08000000;
	static final int UNKNOWN_0x10000000 = 0x10000000;
	static final int NEGOTIATE_128_ENCYPTION = 0x20000000;
	static final int NEGOTIATE_KEY_EXCHANGE = 0x40000000;
	/**
	 * The top bit makes this int negative (Integer.MIN_VALUE), so test it with (flags &
	 * NEGOTIATE_56_ENCRYPTION) != 0, not a greater-than-zero check.
	 */
	static final int NEGOTIATE_56_ENCRYPTION = 0x80000000;
	
	/**
	 * Java alias for UTF-16 little-endian without a byte-order mark, so a name of n characters
	 * takes 2n bytes.
	 */
	static final String UNICODE_CHARSET_NAME = "UnicodeLittleUnmarked"; //$NON-NLS-1$

}
