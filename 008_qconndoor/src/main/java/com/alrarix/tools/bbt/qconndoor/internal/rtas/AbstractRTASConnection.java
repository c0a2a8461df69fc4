/*
 * Runs the client side of an RTAS exchange over a byte transport reached through send and receive,
 * building outgoing frames and turning each reply into a typed result. Every reply goes through
 * receiveFrame and then interpretFrame, which reads an 8-byte little-endian header (length,
 * version, code) and picks a result subtype by the code. The expected order is waitForHello, then
 * authenticate (configuration, NTLM type 1, server challenge, NTLM type 3), then decrypt, whose
 * reply is kept for getChallengeResponse. The last receive status and the public abort flag are
 * state shared by all of these calls.
 */
package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import static com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel.DEBUG;
import static com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel.ERROR;
import static com.alrarix.tools.bbt.qconndoor.logging.ILog.LoggingLevel.INFO;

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
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;
import com.alrarix.tools.bbt.qconndoor.settings.ISettingsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractRTASConnection implements IRTASConnection {

	protected static final int RTAS_REQUEST = 0x0;

	/**
	 * The response codes handled in interpretFrame are this bit plus a low value, so the feedback
	 * code 0x8010 is RTAS_RESPONSE | RTAS_FEEDBACK_RESPONSE.
	 */
	protected static final int RTAS_RESPONSE = 0x8000;

	protected static final int RTAS_FEEDBACK_RESPONSE = 0x10;

	/**
	 * Feedback codes read from the 16-bit field after the header of a 0x8010 frame; any other
	 * feedback value is treated as a rejection.
	 */
	protected static final int RTAS_FEEDBACK_RESPONSE_OK = 0x1;

	protected static final int RTAS_FEEDBACK_RESPONSE_REDIRECT = 0x2;

	protected static final int RTAS_SESSION_TIMEOUT = 0xa;

	protected static final int RECEIVE_TIMEOUT_IN_SECONDS = 180;

	/**
	 * Settings for this connection; authenticate reads the auth method from it when building the
	 * configuration frame.
	 */
	final protected IRTASSetting settings;

    /**
     * The response from the last decryption request.
     */
	protected RTASDecryptResponse latestDecryptedResponse = null;

    /**
     * The status of the last receive.
     */
	private HRESULT lastErrorCode = HRESULT.OK;

    /**
     * If true, current operation will abort.
     */
	public boolean abort;

	public AbstractRTASConnection(IRTASSetting settings) {
		this.settings = settings;
	}

	public IRTASSetting getSettings() {
		return this.settings;
	}

	public byte[] getPublicEncryptionKey() {
		return null;
	}

	/**
	 * Reads at most 255 bytes and returns the frame's own status, so a redirect or rejection is
	 * logged but still reported with whatever status that frame carries.
	 */
	public HRESULT waitForHello() {
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Waiting for an initial hello");
        RTASResult frame = receiveFrame(255);
        if (frame.getStatus() != HRESULT.OK) {
            // The logged code is the raw receive status, which stays OK when the failure came from
            // abort or from parsing in interpretFrame.
            ILog.INSTANCE.log(DEBUG, "Socket error while waiting for hello: " + this.getLastErrorCode());
            ILog.INSTANCE.log(INFO, "A network error occurred while communicating with the RTAS server.");
            return frame.getStatus();
        }

        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Hello received.");

        if (frame instanceof RTASFeedbackRedirect) {
            final RTASFeedbackRedirect redirect = (RTASFeedbackRedirect) frame;
            ILog.INSTANCE.log(INFO, "Connection redirected to " + redirect.getHostname() + ":" + redirect.getPort());

            // Register the host the server redirected us to
            ISettingsManager.INSTANCE.addRTASSetting(redirect.getHostname(), redirect.getPort());
        } else if (frame instanceof RTASFeedbackRejected) {
            final RTASFeedbackRejected rejected = (RTASFeedbackRejected) frame;
            ILog.INSTANCE.log(DEBUG, "Connection refused: " + rejected.getReason());
            ILog.INSTANCE.log(INFO, "The RTAS server actively refused the connection - your account or IP may be locked out due to too many password failures.");
        } else if ( frame.getStatus() != HRESULT.OK && frame instanceof RTASIncomingFrame) {
            ILog.INSTANCE.log(DEBUG, "Login error: Unexpected response code: " + (int) ((RTASIncomingFrame) frame).getCode());
            ILog.INSTANCE.log(INFO, "The RTAS server returned an improper response.");
        }
        return frame.getStatus();
	}


    /**
     * Receive a frame of maxLen and interpretFrame it.
     *
     * @param maxLen - maximum length
     * @return received frame
     */
    private RTASResult receiveFrame(int maxLen) {
		// The buffer is sized by the caller, and interpretFrame checks lengths against this size
		// rather than against the number of bytes actually received.
		byte[] data= new byte[maxLen];
		// lastErrorCode is overwritten on every receive, so it only describes the most recent
		// call.
		lastErrorCode=receive(data, maxLen);
		if(lastErrorCode!=HRESULT.OK){
			return new RTASResult(data, lastErrorCode);
		}
		// Abort is checked only after a successful receive, so data already read is discarded and
		// reported as ABORT.
		if(abort) {
			return new RTASResult(data, HRESULT.ABORT);
		}
       return interpretFrame(new RTASResult(data, lastErrorCode));
	}

	/**
	 * A result whose status is not OK is returned unchanged, so parsing only ever runs on data
	 * from a successful receive.
	 */
	public RTASResult interpretFrame(RTASResult frame) {
		if (frame.getStatus() != HRESULT.OK) {
			return frame;
		}

		final byte[] data = frame.getData();
		final ByteBuffer buffer = ByteBuffer.wrap(data);
		// Header fields are little-endian, so the bytes 0C 00 00 00 give a packet length of 12.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		try{
			//actual length as per the RTAS frames
			final long packetLength = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
			
			//version
			final char version = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			final char code = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
	
			// The declared length must fit in the buffer and cover the 8-byte header; a frame
			// declaring 300 bytes in a 255-byte buffer becomes INVALID_DATA.
			if (packetLength > data.length) {
				ILog.INSTANCE.log(DEBUG, "Packet length larger than byte array size: " + (int) code);
				return new RTASResult(data, HRESULT.INVALID_DATA);
			}
			if (packetLength < 8) {
				ILog.INSTANCE.log(DEBUG, "Packet length smaller than header size: " + (int) code);
				return new RTASResult(data, HRESULT.INVALID_DATA);
			}
	
			switch (code) {
	
			// authorization response
			case 0x8004:
				// The NTLM payload is everything after the header, so a 40-byte packet yields a
				// 32-byte type 2 message; any exception while parsing it becomes INVALID_DATA.
				byte[] type2message=new byte[(int)(packetLength-8l)];
				buffer.get(type2message);
				try{
					return new RTASAuthorizationResponse(data, version, code, new NTLMType2Message(type2message));
				}catch(Exception e){
					ILog.INSTANCE.log(DEBUG, "Invalid authorization response: " + e.getMessage());
					return new RTASResult(data, HRESULT.INVALID_DATA);
				}
				
				
			// decrypt response
			case 0x8008:
				// The two 16-bit lengths follow the header, so the blob starts at offset 12.
				final char blob_length = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				final char sig_length = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				// With a 255-byte buffer, 243 bytes remain after these fields; a 200-byte blob
				// with a 64-byte signature (264) is rejected before any array is filled.
				if ((int) blob_length + (int) sig_length > buffer.remaining()) {
					ILog.INSTANCE.log(DEBUG, "Decrypt response lengths exceed frame size: " + (int) code);
					return new RTASResult(data, HRESULT.INVALID_DATA);
				}
	
				final byte[] decryptedBlob = new byte[blob_length];
				buffer.get(decryptedBlob);
				final byte[] signature = new byte[sig_length];
				buffer.get(signature);
	
				return new RTASDecryptResponse(data, version, code, decryptedBlob, signature);
	
			// feedback response
			case 0x8010:
				// Feedback frames carry a code and a text length after the header, and any text
				// starts at offset 12.
				final char feedbackCode = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				final char length = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
	
				switch (feedbackCode) {
	
				// An OK feedback carries no text, so its length is stored without being checked.
				case RTAS_FEEDBACK_RESPONSE_OK:
					return new RTASFeedbackOK(data, version, code, feedbackCode, length);
	
				case RTAS_FEEDBACK_RESPONSE_REDIRECT: {
					// text starts after the 8 byte frame header and the 4 byte feedback header
					if (length > data.length - 12) {
						ILog.INSTANCE.log(DEBUG, "Feedback length exceeds frame size: " + (int) length);
						return new RTASResult(data, HRESULT.INVALID_DATA);
					}
					// The text is decoded with the platform default charset, and its length is
					// bounded by the buffer rather than by the packet length.
					final String redirectText = new String(data, 12, length);
					final String[] hostAndPort = redirectText.split(":");
					// Text such as "a:1234" splits into exactly two parts; no colon, or an extra
					// one, gives INVALID_REDIRECT.
					if (hostAndPort.length != 2) {
						ILog.INSTANCE.log(DEBUG, "Invalid redirect feedback: " + redirectText);
						return new RTASResult(data, HRESULT.INVALID_REDIRECT);
					}
	
					final int port;
					try {
						// A non-numeric port also maps to INVALID_REDIRECT rather than escaping as
						// an exception.
						port = Integer.parseInt(hostAndPort[1]);
					} catch (NumberFormatException e) {
						ILog.INSTANCE.log(DEBUG, "Invalid redirect feedback: " + redirectText);
						return new RTASResult(data, HRESULT.INVALID_REDIRECT);
					}
	
					return new RTASFeedbackRedirect(data, version, code, feedbackCode, length, hostAndPort[0], port);
				}

				// Any feedback code other than OK or redirect becomes a rejection whose text is
				// kept as the reason.
				default: {
					// text starts after the 8 byte frame header and the 4 byte feedback header
					if (length > data.length - 12) {
						ILog.INSTANCE.log(DEBUG, "Feedback length exceeds frame size: " + (int) length);
						return new RTASResult(data, HRESULT.INVALID_DATA);
					}
					final String responseString = new String(data, 12, length);
					return new RTASFeedbackRejected(data, version, code, feedbackCode, length, responseString);
				}

				}
	
			// Any other code, including request codes, is refused with INVALID_RTAS_FRAME_CODE.
			default:
				ILog.INSTANCE.log(DEBUG, "Invalid code received in RTAS response: " + (int) code);
				return new RTASResult(data, HRESULT.INVALID_RTAS_FRAME_CODE);
			}
		}catch(IllegalArgumentException e){
			ILog.INSTANCE.log(DEBUG, "Error interpreting frame: " +e.getMessage());
			return new RTASResult(data, HRESULT.INVALID_DATA);
		}

	}

	/**
	 * Runs four round trips in a fixed order: configuration and OK feedback, NTLM type 1 and the
	 * server challenge, then the NTLM type 3 message and a final OK feedback.
	 */
	public HRESULT authenticate(IRTASCredentials credential) {
        ILog.INSTANCE.log(INFO, "Logging in as " + credential.getUsername() + ".");
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending configuration.");
        final ConfigurationRequestFrame config = new ConfigurationRequestFrame(settings.getAuthMethod(),
				'\n');
		send(config.getData());
        
		RTASResult result = receiveFrame(255);
		// A receive can succeed yet produce an object that is not an RTASIncomingFrame, and that
		// case falls back to FAIL below.
		if(result.getStatus() != HRESULT.OK || !(result instanceof RTASIncomingFrame)) {
			ILog.INSTANCE.log(DEBUG, "Socket error while waiting for login response: " + this.getLastErrorCode());
			ILog.INSTANCE.log(ERROR, "A network error occurred while communicating with the RTAS server.");
			// The abort flag only overrides the result on this failure path; a completed receive
			// is handled normally even if abort was set meanwhile.
			if (abort) {
		 		return HRESULT.ABORT;
			}
			return result.getStatus() != HRESULT.OK ? result.getStatus() : HRESULT.FAIL;
		}
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Configuration result received.");

		// Every reply except OK feedback, including a redirect, ends the login with BAD_LOGIN.
		if (!(result instanceof RTASFeedbackOK)) {
			final RTASIncomingFrame received = (RTASIncomingFrame) result;
			StringBuffer buf = new StringBuffer("Authentication denied " + received.getCode());
			if(result instanceof RTASFeedbackRejected) {
				final RTASFeedbackRejected rejected= (RTASFeedbackRejected) result;
				buf.append(" "+ rejected.getReason());
			}
			ILog.INSTANCE.log(DEBUG, buf.toString());
			ILog.INSTANCE.log(ERROR, "The username or password provided is invalid");
			return HRESULT.BAD_LOGIN;
		}
		
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending credentials.");

        // The type 1 message takes no credentials; they are only used after the server challenge
        // arrives.
        final NTLMType1Message type1repsonse= new NTLMType1Message();
        final NTLMAuthorizationRequestFrame authorizationRequest = new NTLMAuthorizationRequestFrame(type1repsonse);
        send(authorizationRequest.getData());

        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Waiting for credentials response.");

		// This receive uses a 2048-byte buffer so the authorization response and its NTLM payload
		// fit; the other receives use 255 bytes.
		result = receiveFrame(2048);
		if(result.getStatus() != HRESULT.OK) {
			ILog.INSTANCE.log(DEBUG, "Socket error while waiting for authentication response:"  + this.getLastErrorCode());
			ILog.INSTANCE.log(ERROR, "A network error occurred while communicating with the RTAS server.");
			 if (abort) {
			 		return HRESULT.ABORT;
			}
			return result.getStatus();

		}
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Credentials response received.");

		RTASAuthorizationResponse authorizationResponse = null;
        if (result instanceof RTASAuthorizationResponse) {
			authorizationResponse = (RTASAuthorizationResponse) result;
            ILog.INSTANCE.log(DEBUG, "Authorization response received.");
        } else if (result instanceof RTASFeedbackRejected) {
			final RTASFeedbackRejected rejected = (RTASFeedbackRejected) result;
            ILog.INSTANCE.log(DEBUG, "Permission denied: " + rejected.getReason());
            ILog.INSTANCE.log(ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
        } else if (result instanceof RTASIncomingFrame) {
			final RTASIncomingFrame received = (RTASIncomingFrame) result;
            ILog.INSTANCE.log(DEBUG, "Permission denied, unknown result: " + received);
            ILog.INSTANCE.log(ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
        }

		// A rejection, an unknown frame or any other result leaves this null and gives FAIL.
		if (authorizationResponse == null) {
			return HRESULT.FAIL;
		}
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending credentials.");
        NTLMType3Message type3message;
        // Any exception while building the type 3 message from the username, password, fixed
        // workstation string and server challenge gives FAIL.
        try {
        	//TODO workstation name
            type3message = new NTLMType3Message(credential.getUsername(), 
        			credential.getPassword(), 
					"workstationName", 
					authorizationResponse.getMessage().getServerChallenge());
        } catch (Exception e) {
            ILog.INSTANCE.log(ERROR, "RTAS Negotiating failed. Unable to interpret server response");
            ILog.INSTANCE.log(DEBUG, "CRTASConnection: Server returned unrecognized response: " + e.getMessage());
			return HRESULT.FAIL;
        }
		final NTLMAuthorizationCredentialsFrame credentialsResponse = new NTLMAuthorizationCredentialsFrame(
				type3message);
		send(credentialsResponse.getData());
        
        //Wait for login response
		result = receiveFrame(255);
		if (!(result instanceof RTASFeedbackOK)) {
			ILog.INSTANCE.log(ERROR, "The username or password provided is invalid");
			if(result instanceof RTASFeedbackRejected) {
				ILog.INSTANCE.log(ERROR, ((RTASFeedbackRejected)result).getReason());
			}
			return HRESULT.BAD_LOGIN;
		}else{
			return HRESULT.OK;
		}
	}

	/**
	 * Expects a session that has already authenticated, and sends the challenge frame before
	 * waiting for a 255-byte reply.
	 */
	public HRESULT decrypt(EncryptionChallenge challenge) {
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Sending decrypt request. Requesting permission to run tool.");
        final EncyptionChallengeFrame encyptionChallengeRequest = new EncyptionChallengeFrame(challenge);
        send(encyptionChallengeRequest.getData());

        //wait for response
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Waiting for decrypt response.");
        RTASResult result= receiveFrame(255);
        if(result.getStatus()!=HRESULT.OK) {
			ILog.INSTANCE.log(DEBUG, "Socket error while waiting for decrypt response: " +this.getLastErrorCode());
			ILog.INSTANCE.log(ERROR, "A network error occurred while communicating with the RTAS server.");
			 if (abort) {
			 		return HRESULT.ABORT;
			}
            return result.getStatus();
        }
        ILog.INSTANCE.log(DEBUG, "CRTASConnection: Decrypt response received.");

        // Only a decrypt response replaces the stored one, so after a denial the previous response
        // stays available.
        if (result instanceof RTASDecryptResponse) {
            latestDecryptedResponse = (RTASDecryptResponse) result;
            ILog.INSTANCE.log(DEBUG, "Permission received.");
        } else if (result instanceof RTASFeedbackRejected) {
            final RTASFeedbackRejected rejected = (RTASFeedbackRejected) result;
            ILog.INSTANCE.log(DEBUG, "Permission denied: " + rejected.getReason());
            ILog.INSTANCE.log(ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
        } else if (result instanceof RTASIncomingFrame) {
			final RTASIncomingFrame received = (RTASIncomingFrame) result;
            ILog.INSTANCE.log(DEBUG, "Permission denied, unknown result: " + (int) received.getCode());
            ILog.INSTANCE.log(ERROR, "You do not have permission to use this tool.  See http://access.example/request.");
        }
		// A rejection or unknown frame is logged here, but the method returns the frame's own
		// status instead of mapping it to a failure code.
		return result.getStatus();
		
	}

	/**
	 * Null until a decrypt reply has been received, and afterwards the most recent one stored by
	 * decrypt.
	 */
	public RTASDecryptResponse getChallengeResponse() {
		return latestDecryptedResponse;
	}
	
	/**
	 * Reflects the transport status of the latest receive, not the outcome of parsing the frame.
	 */
	public HRESULT getLastErrorCode() {
		return lastErrorCode;
	}

}
