/*
 * Runs the client side of an RTAS exchange: each public step sends a frame built by an outgoing
 * frame class through send, then calls receiveFrame, which fills a fixed-size buffer through
 * receive and passes it to interpretFrame. interpretFrame reads the 8-byte little-endian header
 * and turns the bytes into a typed result (NTLM authorization response, decrypt response, feedback
 * OK, redirect or rejection) or into an RTASResult carrying an error status. waitForHello reads
 * the server's first frame, authenticate performs a configuration exchange followed by an NTLM
 * type 1, type 2, type 3 handshake, and decrypt sends an encryption challenge and keeps any
 * decrypt response for getChallengeResponse. State shared across these calls is lastErrorCode from
 * the latest receive, the public abort flag checked after each successful receive, and the latest
 * decrypt response.
 */
package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.IRTASCredentials;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType1Message;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType2Message;
import com.alrarix.tools.bbt.qconndoor.internal.ntlm.NTLMType3Message;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASAuthorizationResponse;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASFeedbackOK;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASFeedbackRedirect;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASFeedbackRejected;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASIncomingFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASResult;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.ConfigurationRequestFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.EncyptionChallengeFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.NTLMAuthorizationCredentialsFrame;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.outgoing.NTLMAuthorizationRequestFrame;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Main class for managing an RTAS connection to the internal server.
 */
public abstract class AbstractRTASConnection implements IRTASConnection {

	/**
	 * Response codes have the 0x8000 bit set; OR-ing RTAS_RESPONSE with RTAS_FEEDBACK_RESPONSE
	 * gives 0x8010, the code interpretFrame treats as a feedback frame.
	 */
	protected static final int RTAS_REQUEST = 0x0000;
	protected static final int RTAS_RESPONSE = 0x8000;
	protected static final int RTAS_FEEDBACK_RESPONSE = 0x0010;
	/**
	 * Feedback sub-codes are read at byte offset 8 of a feedback frame; interpretFrame handles any
	 * value other than these two as a rejection.
	 */
	protected static final int RTAS_FEEDBACK_RESPONSE_OK = 0x0001;
	protected static final int RTAS_FEEDBACK_RESPONSE_REDIRECT = 0x0002;
	
	protected static final int RTAS_SESSION_TIMEOUT = 0x000A;
	
	protected static final int RECEIVE_TIMEOUT_IN_SECONDS = 180;

	// Holds the most recently-received decrypted string.
	protected RTASDecryptResponse latestDecryptedResponse = null;

	// A flag to tell us to abort and not process responses from a server
	public boolean abort;	
	
	// The client's settings, passed in at creation
	protected final IRTASSetting settings;

	// The result of the most recent receive on the connection
	private HRESULT lastErrorCode = HRESULT.OK; 

	/**
	 * Creates a connection object from the given RTAS settings
	 * @param settings
	 */
	public AbstractRTASConnection(IRTASSetting settings) {
		// Kept for the life of the connection; authenticate reads the auth method for its
		// configuration request from it.
		this.settings = settings;
	}

	public IRTASSetting getSettings() {
		return settings;
	}
	
	/**
	 * Receives data and interprets it.
	 * @param maxLen
	 */
	private RTASResult receiveFrame(int maxLen) {
		// The buffer is sized to the caller's maximum, 255 bytes for most replies and 2048 for the
		// NTLM challenge, and handed whole to interpretFrame, which goes by the length field in
		// the header rather than by how many bytes arrived.
		byte[] data = new byte[maxLen];
		// Only this receive status is stored in lastErrorCode; parsing failures found later come
		// back in the result but leave lastErrorCode as OK.
		lastErrorCode = receive(data, maxLen);
		if (lastErrorCode != HRESULT.OK) return new RTASResult(data, lastErrorCode);
		// abort is checked only after a successful receive, so a frame that arrived after the flag
		// was set is discarded unparsed and reported as ABORT.
		if ( abort ) return new RTASResult(data, HRESULT.ABORT);
		return interpretFrame(new RTASResult(data, lastErrorCode));
	}

	/**
	 * 
	 * @return The public encryption key.
	 */
	public byte[] getPublicEncryptionKey() {
		return null;
	}
	
	/*
	 *  Purpose: Waits for an inital response from the RTAS server.	
	 */
	public HRESULT waitForHello() {
		// Reads one frame of at most 255 bytes and reports on its type; a redirect or rejection
		// still returns the frame's own status rather than a fixed code.
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Waiting for an initial hello");
		RTASResult frame = receiveFrame(255);
		
		// If failed, print an error and fail out
		if (frame.getStatus() != HRESULT.OK) {
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Socket error while waiting for hello: " + this.getLastErrorCode());
			ILog.INSTANCE.log(LoggingLevel.INFO, "A network error occurred while communicating with the RTAS server.");
			return frame.getStatus();
		}

		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Hello received.");
				
		// If we get a redirect, or a rejection, handle it
		if (frame instanceof RTASFeedbackRedirect) {
			RTASFeedbackRedirect redirect = (RTASFeedbackRedirect)frame;
			ILog.INSTANCE.log(LoggingLevel.INFO, "Connection redirected to " + redirect.getHostname() + ":" + redirect.getPort() );
			// The redirect target is only recorded as a new RTAS setting through the settings
			// manager; this connection does not reconnect to it.
			ISettingsManager.INSTANCE.addRTASSetting(redirect.getHostname(), redirect.getPort());
			return frame.getStatus();
		}
		else if (frame instanceof RTASFeedbackRejected) {
			RTASFeedbackRejected rejected = (RTASFeedbackRejected)frame;
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Connection refused: " + rejected.getReason());
			ILog.INSTANCE.log(LoggingLevel.INFO, "The RTAS server actively refused the connection - your account or IP may be locked out due to too many password failures.");
			return frame.getStatus();
		}
		else if (frame.getStatus() != HRESULT.OK && frame instanceof RTASIncomingFrame) {
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Login error: Unexpected response code: " + (int) ((RTASIncomingFrame)frame).getCode());
			ILog.INSTANCE.log(LoggingLevel.INFO, "The RTAS server returned an improper response.");
			return frame.getStatus();
		}

		// Otherwise pass the frame's status up
		return frame.getStatus();	
	}

	/*
	 *  Purpose: Interprets a frame from the RTAS server implementation: Transforms the byte data 
	 *  into a discrete frame type.
	 */
	public RTASResult interpretFrame(RTASResult frame) {
		HRESULT status = frame.getStatus();
		
		// If the response was not OK, pass it up
		if (status != HRESULT.OK) return frame;
		
		byte [] data = frame.getData();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Header layout, little-endian: bytes 0-3 total packet length, 4-5 version, 6-7 frame
		// code. For example the bytes 10 00 00 00 01 00 10 80 give length 16, version 1 and code
		// 0x8010, a feedback frame.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		try { 
			// read out the packet length, version, and message type
			long packetLength = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
			char version = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			char code = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());

			// Check the length of the packet
			if (packetLength > data.length) {
				ILog.INSTANCE.log(LoggingLevel.DEBUG, "Packet length larger than byte array size: " + (int) code);
				return new RTASResult(data, HRESULT.INVALID_DATA);
			}
			if (packetLength < 8) {
				ILog.INSTANCE.log(LoggingLevel.DEBUG, "Packet length smaller than header size: " + (int) code);
				return new RTASResult(data, HRESULT.INVALID_DATA);
			}

			// Get the correct header
			RTASResult ret = null;
			// By this point 8 ≤ packetLength ≤ data.length, so the NTLM branch's read of
			// packetLength - 8 bytes after the header stays inside the buffer; e.g. packetLength
			// 120 copies bytes 8 through 119 as the type 2 challenge.
			switch (code) {
				case 0x8004: // NTLM authorization response
					byte[] NTLMChallenge = new byte[(int)(packetLength - 8)];
					buffer.get(NTLMChallenge);
					try {
						ret = new RTASAuthorizationResponse(data, version, code, new NTLMType2Message(NTLMChallenge));
					} catch (Exception e) {
						ILog.INSTANCE.log(LoggingLevel.DEBUG, "Invalid authorization response: " + e.getMessage());
						return new RTASResult(data, HRESULT.INVALID_DATA);
					}
					break;
				// Decrypt response body: two unsigned 16-bit lengths at offsets 8 and 10, then the
				// blob and the signature back to back from offset 12. The lengths are checked
				// against the bytes left in the buffer: with a 255-byte buffer 243 remain, so blob
				// 200 plus signature 40 passes while 200 plus 50 is rejected as INVALID_DATA.
				case 0x8008: // decrypt response
					char blob_len = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
					char sig_len = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
					if ((int) blob_len + (int) sig_len > buffer.remaining()) {
						ILog.INSTANCE.log(LoggingLevel.DEBUG, "Decrypt response lengths exceed frame size: " + (int) code);
						return new RTASResult(data, HRESULT.INVALID_DATA);
					}
					byte[] blob = new byte[blob_len];
					buffer.get(blob);
					byte[] signature = new byte[sig_len];
					buffer.get(signature);
					ret = new RTASDecryptResponse(data, version, code, blob, signature);	
					break;
				// Feedback frame body: sub-code at offset 8, text length at offset 10, text from
				// offset 12; a feedback OK keeps only the code and length and reads no text.
				case RTAS_RESPONSE | RTAS_FEEDBACK_RESPONSE:
					char feedback_code = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
					char feedback_len = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
					switch (feedback_code) {
						case RTAS_FEEDBACK_RESPONSE_OK:
							ret = new RTASFeedbackOK(data, version, code, feedback_code, feedback_len);
							break;
						case RTAS_FEEDBACK_RESPONSE_REDIRECT:
							// The text must fit in the bytes after the 12-byte prefix, at most 243
							// with a 255-byte buffer; it is decoded with the platform default
							// charset.
							if (feedback_len > data.length - 12) {
								ILog.INSTANCE.log(LoggingLevel.DEBUG, "Feedback length exceeds frame size: " + (int) feedback_len);
								return new RTASResult(data, HRESULT.INVALID_DATA);
							}
							String response = new String(data, 12, feedback_len);
							// The redirect text must be exactly host:port, e.g. "relay.local:4433"
							// yields host relay.local and port 4433; a host containing its own
							// colon splits into more than two parts and, like a non-numeric port,
							// gives INVALID_REDIRECT.
							String [] hostAndPort = response.split(":");
							if (hostAndPort.length != 2) {
								ILog.INSTANCE.log(LoggingLevel.DEBUG, "Invalid redirect feedback: " + response);
								return new RTASResult(data, HRESULT.INVALID_REDIRECT);
							}
							int port = 0;
							try {
								port = Integer.parseInt(hostAndPort[1]);
							} catch (NumberFormatException e) {
								ILog.INSTANCE.log(LoggingLevel.DEBUG, "Invalid redirect feedback: " + response);
								return new RTASResult(data, HRESULT.INVALID_REDIRECT);
							}
							ret = new RTASFeedbackRedirect(data, version, code, feedback_code, feedback_len, hostAndPort[0], port);
							break;
						// Any sub-code other than OK or redirect becomes a rejection whose decoded
						// text is kept as the reason.
						default:
							if (feedback_len > data.length - 12) {
								ILog.INSTANCE.log(LoggingLevel.DEBUG, "Feedback length exceeds frame size: " + (int) feedback_len);
								return new RTASResult(data, HRESULT.INVALID_DATA);
							}
							String reason = new String(data, 12, feedback_len);
							ret = new RTASFeedbackRejected(data, version, code, feedback_code, feedback_len, reason);
							break;						
					}
					break; 
				// Codes other than 0x8004, 0x8008 and 0x8010 are reported as
				// INVALID_RTAS_FRAME_CODE without reading the body.
				default:
					// Unrecognized header
					ILog.INSTANCE.log(LoggingLevel.DEBUG, "Invalid code received in RTAS response: " + (int) code);
					return new RTASResult(data, HRESULT.INVALID_RTAS_FRAME_CODE);
				}
			return ret;
		} catch (IllegalArgumentException e) {
			// Parsing problems that surface as IllegalArgumentException become INVALID_DATA
			// instead of propagating to the caller.
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Error interpreting frame: " + e.getMessage());
			return new RTASResult(data, HRESULT.INVALID_DATA);
		}		
	}
	
	/*
	 *  Purpose: Authenticates to the RTAS server
	 */
	public HRESULT authenticate(IRTASCredentials credentials) {
		// Runs three exchanges in order, each waiting for its reply before the next send:
		// configuration, NTLM type 1 answered by a type 2 challenge, then NTLM type 3 answered by
		// feedback. Any failure returns at once, so later steps run only after the earlier reply
		// was accepted.
		ILog.INSTANCE.log(LoggingLevel.INFO, "Logging in as " + credentials.getUsername() + ".");
		
		// 1. Send configuration request
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Sending configuration.");
		ConfigurationRequestFrame configurationRequest = new ConfigurationRequestFrame(settings.getAuthMethod(), (char) 10);
		this.send(configurationRequest.getData());
	
		RTASResult result = receiveFrame(255);

		// If failed, print an error and fail out
		if (result.getStatus() != HRESULT.OK || !(result instanceof RTASIncomingFrame)) {
			// Reached both for a failed receive and for an OK result that is not an incoming
			// frame; the latter has no specific status, so FAIL is returned, and ABORT takes
			// precedence whenever the flag is set.
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Socket error while waiting for login response: " + this.getLastErrorCode());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "A network error occurred while communicating with the RTAS server.");
			if (abort) return HRESULT.ABORT;
			return result.getStatus() != HRESULT.OK ? result.getStatus() : HRESULT.FAIL;
		}

		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Configuration result received.");

		// If we didn't get an OK
		if (!(result instanceof RTASFeedbackOK)) {
			// Any parsed reply other than feedback OK, a redirect included, ends the login here
			// with BAD_LOGIN; the code and any rejection reason go to the debug log.
			StringBuffer buf = new StringBuffer();
			buf.append("Authentication denied " + ((RTASIncomingFrame)result).getCode());
			if (result instanceof RTASFeedbackRejected) 
				buf.append(" " + ((RTASFeedbackRejected) result).getReason());
			ILog.INSTANCE.log(LoggingLevel.DEBUG, buf.toString());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "The username or password provided is invalid");
			return HRESULT.BAD_LOGIN;
		}
		
		// 2. Send credentials request
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Sending credentials.");
		// A type 1 NTLM message opens the handshake; the reply is read into a 2048-byte buffer
		// because it carries the type 2 challenge, which interpretFrame parses into an
		// RTASAuthorizationResponse.
		NTLMAuthorizationRequestFrame ntlmRequest = new NTLMAuthorizationRequestFrame(new NTLMType1Message());
		this.send(ntlmRequest.getData());			

		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Waiting for credentials response.");
		result = receiveFrame(2048);

		// If we didn't get an OK
		if (result.getStatus() != HRESULT.OK) {
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Socket error while waiting for authentication response:" + this.getLastErrorCode());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "A network error occurred while communicating with the RTAS server.");
			if (abort) return HRESULT.ABORT;
			return result.getStatus();
		}

		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Credentials response received.");

		// Only an RTASAuthorizationResponse lets the handshake continue; a rejection or any other
		// frame is logged and ends with FAIL.
		RTASAuthorizationResponse authorizationResponse = null;
		
		// See what we got as an answer
		if (result instanceof RTASAuthorizationResponse) {
			authorizationResponse = (RTASAuthorizationResponse) result;
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Authorization response received.");			
		}
		else if (result instanceof RTASFeedbackRejected) {
			RTASFeedbackRejected rejected = (RTASFeedbackRejected)result;
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Permission denied: " + rejected.getReason());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
		}
		else if (result instanceof RTASIncomingFrame) {
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Permission denied, unknown result: " + result);
			ILog.INSTANCE.log(LoggingLevel.ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
		}

		if (authorizationResponse == null) return HRESULT.FAIL;


		// 3. Build an NTLM credentials frame using the response we received and send it back
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Sending credentials.");
		NTLMType3Message type3message;		
		try {
			// The type 3 message is built from the user's name and password, a fixed workstation
			// string and the server challenge taken from the type 2 message; if building it
			// throws, the server reply is treated as unusable and FAIL is returned.
			type3message = new NTLMType3Message(credentials.getUsername(), credentials.getPassword(), "workstationName", authorizationResponse.getMessage().getServerChallenge());
		} catch (Exception e) {
			ILog.INSTANCE.log(LoggingLevel.ERROR, "RTAS Negotiating failed. Unable to interpret server response");
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Server returned unrecognized response: " + e.getMessage());
			return HRESULT.FAIL;
		}

		NTLMAuthorizationCredentialsFrame credentialsFrame = new NTLMAuthorizationCredentialsFrame(type3message);
		
		this.send(credentialsFrame.getData());

		// The final reply must be a feedback OK for the login to succeed; a failed receive returns
		// its own status below.
		result = receiveFrame(255);

		// If we didn't get an OK
		if (!(result instanceof RTASFeedbackOK)) {
			StringBuffer buf = new StringBuffer();
			buf.append("Authentication denied " + (result instanceof RTASIncomingFrame ? ((RTASIncomingFrame)result).getCode() : result.getStatus()));
			if (result instanceof RTASFeedbackRejected) 
				buf.append(" " + ((RTASFeedbackRejected) result).getReason());
			ILog.INSTANCE.log(LoggingLevel.DEBUG, buf.toString());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "The username or password provided is invalid");
			// On a failed receive this returns its status; a cleanly received denial returns BAD_LOGIN.
			return result.getStatus() != HRESULT.OK ? result.getStatus() : HRESULT.BAD_LOGIN;
		}

		return HRESULT.OK;

	}

	/*
	 *  Purpose: Authorizes a single-use secret for the  tool, if permitted to run
	 */
	public HRESULT decrypt(EncryptionChallenge challenge) {
		// 1. Send encryption request (this is the check for tool access)
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Sending decrypt request. Requesting permission to run tool.");
		// One request, one reply: the challenge is sent and a reply of at most 255 bytes read.
		// Only a decrypt response replaces latestDecryptedResponse; a rejection or other frame
		// leaves the previous one in place, and in each case the frame's status is returned.
		EncyptionChallengeFrame challengeFrame = new EncyptionChallengeFrame(challenge);
		this.send(challengeFrame.getData());
	
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Waiting for decrypt response.");
		RTASResult frame = receiveFrame(255);
		if (frame.getStatus() != HRESULT.OK) {
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Socket error while waiting for decrypt response: " + this.getLastErrorCode());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "A network error occurred while communicating with the RTAS server.");
			if (abort) return HRESULT.ABORT;
			return frame.getStatus();
		}
		
		ILog.INSTANCE.log(LoggingLevel.DEBUG, "CRTASConnection: Decrypt response received.");

		// See what we got as an answer
		if (frame instanceof RTASDecryptResponse) {
			// This frame holds the blob and signature parsed from offset 12 onward and is what
			// getChallengeResponse hands out.
			latestDecryptedResponse = (RTASDecryptResponse)frame;			
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Permission received.");
		}
		else if (frame instanceof RTASFeedbackRejected) {
			RTASFeedbackRejected rejected = (RTASFeedbackRejected)frame;
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Permission denied: " + rejected.getReason());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
		}
		else if (frame instanceof RTASIncomingFrame) {
			ILog.INSTANCE.log(LoggingLevel.DEBUG, "Permission denied, unknown result: " + (int) ((RTASIncomingFrame)frame).getCode());
			ILog.INSTANCE.log(LoggingLevel.ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
		}

		return frame.getStatus();
	}

	/*
	 *  Purpose: Returns the most-recent RTAS decryption response for this connection
	 */
	public RTASDecryptResponse getChallengeResponse() {
		// Returns null until a decrypt call has received a decrypt response; after that it keeps
		// the last one even if later decrypt calls are denied.
		return latestDecryptedResponse;
	}

	/**
	 * Returns the last error code (ie, socket error) 
	 * returned by the connection's most recent receive.
	 */
	public HRESULT getLastErrorCode() {
		// Reflects only the transport status of the last receive, not frame parsing, so it can
		// read OK while the returned result carries INVALID_DATA.
		return lastErrorCode;
	}

}
