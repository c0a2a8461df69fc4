/*
 * Parses an NTLM type 2 (challenge) message in one pass in the constructor and exposes the decoded
 * parts through getters. A little-endian ByteBuffer walks the fixed header, then the optional
 * context, target information header and OS structure, then the target name and the target
 * information entries. A bad signature, wrong type or out-of-range length throws, so any built
 * object has a checked signature and type.
 */
package com.alrarix.tools.bbt.qconndoor.internal.ntlm;

import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class NTLMType2Message {

	private static final int CONTEXT_SIZE = 8;
	private static final int OS_STRUCTURE_SIZE = 8;
	
	// Target Information field structure
	private static final short TARGET_INFORMATION_SERVER_NAME = 1;
	private static final short TARGET_INFORMATION_DOMAIN_NAME = 2;
	private static final short TARGET_INFORMATION_DNS_HOST_NAME = 3;
	private static final short TARGET_INFORMATION_DNS_DOMAIN_NAME = 4;
	private static final short TARGET_INFORMATION_DNS_SUB_DOMAIN_NAME = 5;
	
	private final String targetName;
	private final int flags;
	private final byte[] serverChallenge;
	/**
	 * Null unless the target name offset is 0x30 or 0x38; osStructure is null unless it is 0x28 or
	 * 0x38, and each name field stays null if its code never appears.
	 */
	private byte[] context;
	private byte[] osStructure;
	private String serverName;
	private String domainName;
	private String dnsHostName;
	private String dnsDomainName;
	private String dnsSubDomainName;
	private final byte[] payload;
	
	
	public NTLMType2Message(byte[] payload_) throws Exception {
		
		// The caller's array is kept as is, so getPayload returns that same array.
		payload = payload_;
		
		ByteBuffer buffer = ByteBuffer.wrap(payload_);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte[] ntlmSSPHeader = new byte[INTLMConstants.NTLMSSP_SIGNATURE_SIZE];
		buffer.get(ntlmSSPHeader);
		if (!Arrays.equals(INTLMConstants.NTLMSSP_SIGNATURE, ntlmSSPHeader)) {
			throw new Exception("Missing or corrupt NTLMSSP signature"); //$NON-NLS-1$
		}
		
		int messageType = buffer.getInt();
		if (INTLMConstants.TYPE2_MESSAGE != messageType) {
			throw new Exception("Incorrect message type for type 2 message: " + messageType); //$NON-NLS-1$
		}
		
		int targetNameLength = buffer.getShort();
		int targetNameAllocatedSpace = buffer.getShort();
		int targetNameOffset = buffer.getInt();
		
		flags = ByteArrayUtil.flipEndianness(buffer.getInt());
		
		serverChallenge = new byte[INTLMConstants.CHALLENGE_LENGTH];
		buffer.get(serverChallenge);
		
		// Optional data fields are checked for the targetNameOffset being 0x30 or 0x38.
		
		int targetInformationLength = 0;
		// The fixed header is 32 bytes (8 signature, 4 type, 8 target name fields, 4 flags, 8
		// challenge). A name at 0x30 = 48 leaves 16 bytes: 8 of context and 8 of target
		// information fields; 0x38 = 56 adds the 8-byte OS structure, and 0x28 = 40 means the OS
		// structure alone.
		if (0x30 == targetNameOffset | 0x38 == targetNameOffset) {
			context = new byte[CONTEXT_SIZE];
			buffer.get(context);
			targetInformationLength = buffer.getShort();
			@SuppressWarnings("unused")
			short targetInformationAllocatedSpace = buffer.getShort();
			@SuppressWarnings("unused")
			int targetInformationOffset = buffer.getInt();
		}
		
		if (0x28 == targetNameOffset | 0x38 == targetNameOffset) {
			osStructure = new byte[OS_STRUCTURE_SIZE];
			buffer.get(osStructure);
		}
		
		// Read from the current position, not by seeking to targetNameOffset, which matches only
		// because that offset is where the header ends; a sign-extended negative length is
		// rejected by readBytes.
		byte[] targetNameBytes = readBytes(buffer, targetNameLength);
		targetName = new String(targetNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
		
		// Only the 0x30 and 0x38 cases set this length; the target name's unused allocated space
		// is skipped so the buffer sits on the first entry.
		if (0 != targetInformationLength) {
			readBytes(buffer, targetNameAllocatedSpace - targetNameLength);
			
			short dataFieldCode = buffer.getShort();
			short dataFieldLength = buffer.getShort();
			
			// Each entry is a 2-byte code, a 2-byte length and that many bytes; a zero code or
			// length ends the list, and data ending before that makes getShort throw
			// BufferUnderflowException.
			while (0 != dataFieldCode && 0 != dataFieldLength) {
				switch (dataFieldCode) {
				case TARGET_INFORMATION_SERVER_NAME:
					byte[] serverNameBytes = readBytes(buffer, dataFieldLength);
					serverName = new String(serverNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DOMAIN_NAME:
					byte[] domainNameBytes = readBytes(buffer, dataFieldLength);
					domainName = new String(domainNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DNS_HOST_NAME:
					byte[] dnsHostNameBytes = readBytes(buffer, dataFieldLength);
					dnsHostName = new String(dnsHostNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DNS_DOMAIN_NAME:
					byte[] dnsDomainNameBytes = readBytes(buffer, dataFieldLength);
					dnsDomainName = new String(dnsDomainNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				case TARGET_INFORMATION_DNS_SUB_DOMAIN_NAME:
					byte[] dnsSubDomainNameBytes = readBytes(buffer, dataFieldLength);
					dnsSubDomainName = new String(dnsSubDomainNameBytes, INTLMConstants.UNICODE_CHARSET_NAME);
					break;
				default:
					readBytes(buffer, dataFieldLength);
					ILog.INSTANCE.log(LoggingLevel.DEBUG, "Encountered unknown target information data code in NTLM Type 2 message: " + dataFieldCode); //$NON-NLS-1$
					break;
				}
				
				dataFieldCode = buffer.getShort();
				dataFieldLength = buffer.getShort();
			}
			
		}
		
	}
	
	
	/**
	 * Checking first makes a negative or oversized length throw an Exception naming it, instead of
	 * failing inside the array allocation or buffer read.
	 */
	private static byte[] readBytes(ByteBuffer buffer, int length) throws Exception {
		if (length < 0 || length > buffer.remaining()) {
			throw new Exception("Invalid field length in NTLM Type 2 message: " + length); //$NON-NLS-1$
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public String getTargetName() {
		return targetName;
	}

	public byte[] getServerChallenge() {
		return serverChallenge;
	}

	public byte[] getContext() {
		return context;
	}

	public String getServerName() {
		return serverName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDnsHostName() {
		return dnsHostName;
	}

	public String getDnsDomainName() {
		return dnsDomainName;
	}
	
	public String getDnsSubDomainName() {
		return dnsSubDomainName;
	}

	public byte[] getOSStructure() {
		return osStructure;
	}

	public int getFlags() {
		return flags;
	}
	
}
