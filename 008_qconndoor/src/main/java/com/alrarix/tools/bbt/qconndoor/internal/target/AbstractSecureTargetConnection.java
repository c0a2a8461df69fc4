package com.alrarix.tools.bbt.qconndoor.internal.target;

import com.alrarix.tools.bbt.qconndoor.IRTASConnection;
import com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection;
import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.challenge.EncryptionChallenge;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.LocalRTASConnection;
import com.alrarix.tools.bbt.qconndoor.internal.rtas.incoming.RTASDecryptResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetAuthenticateChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetEncryptedChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackMismatchedVersion;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackNoPasswordRequired;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackOK;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetFeedbackRejected;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetIncomingFrame;
import com.alrarix.tools.bbt.qconndoor.internal.target.incoming.SecureTargetResult;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticate;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetAuthenticateChallengeRequest;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetChallengeRequest;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetClose;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetDecryptedChallengeResponse;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetHello;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetKeepAlive;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetSendSSHKey;
import com.alrarix.tools.bbt.qconndoor.internal.target.outgoing.SecureTargetStartServices;
import com.alrarix.tools.bbt.qconndoor.internal.utils.ByteArrayUtil;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Class for communicating with the target-side of the secure connection 
 * establishment protocol
 */
public abstract class AbstractSecureTargetConnection implements ISecureTargetConnection {

	private HRESULT lastErrorCode = HRESULT.OK;
	protected final ISecureTargetSetting settings;
	private boolean autoManage;
	
	/**
	 * Constructor
	 * 
	 * Initializes a pending connection to a target
	 *
	 * @param settings on the desired connection
	 * @param autoManage should the connection be kept alive after authenticating until it fails
	 */
	public AbstractSecureTargetConnection(ISecureTargetSetting settings, boolean autoManage) {
		this.settings = settings;
		this.autoManage = autoManage;
	}

	/**
	 * Gets the settings for this connection
	 *
	 * @return the settings
	 */
	public ISecureTargetSetting getSettings() {
		return settings;
	}
	
	/**
	 * Waits for a hello packet to be received. 
	 * 
	 * @return status of the connection
	 * @throws MismatchedSecureTargetVersionException thrown if the target returned a version mismatch
	 */
	public HRESULT waitForHello() throws MismatchedSecureTargetVersionException {
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: Waiting for an initial hello");
		
		// send the outgoing packet over network.
		SecureTargetHello outgoingFrame = new SecureTargetHello(settings);
		send(outgoingFrame.getData());

		// wait for a reply
		SecureTargetResult result = receiveFrame(255);
		
		if (result instanceof SecureTargetFeedbackMismatchedVersion) {
			closeSocket();
			throw new MismatchedSecureTargetVersionException(((SecureTargetFeedbackMismatchedVersion) result).getExpectedVersion());
		}
		
		// if the result is anything other than OK then it must be an invalid or rejected hello
		HRESULT response = interpretResponse(result);
		if(response != HRESULT.OK) return response;
		
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: Hello received.");
		return result.getStatus(); 
	}
	
	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection#close()
	 */
	public HRESULT close() {
		// send a close packet over network.
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: Closing connection");
		SecureTargetClose outgoingFrame = new SecureTargetClose(settings);
		send(outgoingFrame.getData());

		// wait for a reply
		SecureTargetResult result = receiveFrame(255);
		HRESULT response = interpretResponse(result);
		
		closeSocket();
		return response;
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection#keepAlive()
	 */
	public HRESULT keepAlive() {
		// send a keep alive packet over network.
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: Sending keep alive message");
		SecureTargetKeepAlive outgoingFrame = new SecureTargetKeepAlive(settings);
		send(outgoingFrame.getData());

		// wait for a reply
		SecureTargetResult result = receiveFrame(255);
		HRESULT response = interpretResponse(result);
		if(response != HRESULT.OK) return response;
		
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: Keep alive response received.");
		return result.getStatus(); 
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection#authenticate(com.alrarix.tools.bbt.qconndoor.IRTASConnection, byte[])
	 */
	public HRESULT authenticate(IRTASConnection rtasConnection, byte[] sshKey) {
		HRESULT response;
		byte[] sessionKey = null;
		
		//
		// CHALLENGE
		//
		
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: Requesting challenge from target");

		// send the request
		SecureTargetChallengeRequest challengeRequest = new SecureTargetChallengeRequest(settings, rtasConnection.getPublicEncryptionKey());
		send(challengeRequest.getData());

		// get the response (encrypted result)
		SecureTargetResult result = receiveFrame(255);
		response = interpretResponse(result);
		if(response != HRESULT.OK) return response;

		if(!(result instanceof SecureTargetEncryptedChallengeResponse)) return HRESULT.FAIL; 
		SecureTargetEncryptedChallengeResponse encryptedChallengeResponse = (SecureTargetEncryptedChallengeResponse) result;

		//
		// DECRYPTED CHALLENGE
		//
		
		// now do the crypto to generate our reply
		response = rtasConnection.decrypt(new EncryptionChallenge(encryptedChallengeResponse.getEncryptedChallengeResponse()));
		if(response != HRESULT.OK) return response;

		RTASDecryptResponse challengeResponse = rtasConnection.getChallengeResponse();
		// challenge item 2 holds the session key
		sessionKey = challengeResponse.getChallengeItem(2);

		SecureTargetDecryptedChallengeResponse decryptedChallengeResponse =
			new SecureTargetDecryptedChallengeResponse(settings, challengeResponse.getDecryptedBlob(), challengeResponse.getBlobSignature(), sessionKey);

		// now send
		send(decryptedChallengeResponse.getData());
		
		// now wait for a response
		result = receiveFrame(255);
		response = interpretResponse(result);
		if(response != HRESULT.OK) return response;
		ILog.INSTANCE.log(ILog.LoggingLevel.INFO, (rtasConnection instanceof LocalRTASConnection) ? "Encryption parameters verified" : "RTAS credentials verified.");
		
		//
		// AUTHENTICATE
		//
		
		if(!(result instanceof SecureTargetFeedbackNoPasswordRequired)) {
			if(settings.getDevicePassword() == null) {
				ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "The device password is set on the device. You must provide the device password in order to authenticate, or clear the password on the device.");
				return HRESULT.FAIL;
			}
			
			// actually authenticate
			ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Authenticating with target credentials.");
			
			SecureTargetAuthenticateChallengeRequest authenticateRequest = new SecureTargetAuthenticateChallengeRequest(settings);
			send(authenticateRequest.getData());
	
			result = receiveFrame(255);
			response = interpretResponse(result);
			if(response != HRESULT.OK) return response;

			if (!(result instanceof SecureTargetAuthenticateChallengeResponse)) return HRESULT.FAIL;
			SecureTargetAuthenticateChallengeResponse authenticateChallengeResponse = (SecureTargetAuthenticateChallengeResponse) result;
			
			// send the reply
			SecureTargetAuthenticate authenticate = new SecureTargetAuthenticate(settings,
					authenticateChallengeResponse.getAlgorithm(),
					authenticateChallengeResponse.getIterations(),
					authenticateChallengeResponse.getSalt(),
					authenticateChallengeResponse.getChallenge(),
					sessionKey);
	
			send(authenticate.getData());
	
			// final reply should be "OK"
			result = receiveFrame(255);
			response = interpretResponse(result);
			
			if(HRESULT.OK != response) return response;
			ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Successfully authenticated with target credentials.");
		}
		
		//
		// SEND SSH KEY
		//
		
		ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Sending ssh key to target " + settings.getHostname() + ":" + settings.getPort());
		if (HRESULT.OK != sendSSHKey(sshKey, sessionKey)) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to send ssh key to target");
			return HRESULT.FAIL;
		}
		
		ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "ssh key successfully transferred.");
				
		//
		// START SERVICES
		//

		SecureTargetStartServices startServices = new SecureTargetStartServices(settings);
		send(startServices.getData());

		response = interpretResponse(receiveFrame(255));

		if(autoManage == true && response == HRESULT.OK) {
			ILog.INSTANCE.log(ILog.LoggingLevel.INFO, "Successfully connected. This application must remain running in order to use debug tools. Exiting the application will terminate this connection.");
			while(keepAlive() == HRESULT.OK) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) { /* so what */ }
			}
			
			close();
		}
		
		return response;
	}
	
	/**
	 * Sends the ssh key to the target
	 *
	 * @param key the ssh key
	 * @param sessionKey the session key from the decrypted challenge
	 * @return status of the transfer
	 */
	public HRESULT sendSSHKey(byte[] key, byte[] sessionKey) {
		
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: Sending ssh key");
		SecureTargetSendSSHKey outgoingFrame = new SecureTargetSendSSHKey(settings, key, sessionKey);
		send(outgoingFrame.getData());

		SecureTargetResult result = receiveFrame(255);
		HRESULT response = interpretResponse(result);
		if(response != HRESULT.OK) return response;
		
		ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "TargetConnection: SSH key successfully sent.");
		return result.getStatus(); 
	}


	/**
	 * Interpret the response from the target, and auto-log an applicable error message if there was something wrong
	 * 
	 * @param result of the operation
	 * @return the resulting error code in HRESULT format
	 */
	private HRESULT interpretResponse(SecureTargetResult result) {
		// did an out-and-out network error occurr?
		if (getLastErrorCode() != HRESULT.OK) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Socket error: " + getLastErrorCode());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "A network error occurred while communicating with the target.");
			return getLastErrorCode();
		}

		// actively rejected
		else if (result instanceof SecureTargetFeedbackRejected) {
			SecureTargetFeedbackRejected rejected = (SecureTargetFeedbackRejected) result;
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Connection refused: " + rejected.getReason());
			return HRESULT.FAIL;
		}

		// something wrong with target? Invalid message format?
		else if (result.getStatus() != HRESULT.OK) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Login error: Unexpected response status: " + result.getStatus());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "The target returned an improper response.");
			return HRESULT.FAIL;
		}
		
		return HRESULT.OK;
	}

	/**
	 * Read a frame from the target and put it into a block of memory
	 * 
	 * @param maxLen longest frame possible
	 * @return the frame read in
	 */
	private SecureTargetResult receiveFrame(int maxLen) {
		byte[] data = new byte[maxLen];
		lastErrorCode = receive(data, maxLen);
		if (lastErrorCode != HRESULT.OK) return new SecureTargetResult(data, lastErrorCode);
		
		return interpretFrame(new SecureTargetResult(data, lastErrorCode));
	}

	/**
	 * Interprets stuff that came in
	 * 
	 * @param frame contains data received from the target
	 * @return the response
	 */
	public SecureTargetResult interpretFrame(SecureTargetResult frame) {
		// do nothing if frame has already encountered a network error
		if (frame.getStatus() != HRESULT.OK) return frame;

		byte[] data = frame.getData();
		ByteBuffer buffer = ByteBuffer.wrap(data);

		try {
			// read the packet header
			char packetLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			char version = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
			char code = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());

			if (packetLength > data.length) {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Packet length larger than byte array size: " + (int) code);
				return new SecureTargetResult(data, HRESULT.INVALID_DATA);
			}

			if (packetLength < 6) {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Packet length smaller than header size: " + (int) code);
				return new SecureTargetResult(data, HRESULT.INVALID_DATA);
			}

			// create an array that is only as large as needed
			byte[] tmp = new byte[packetLength];
			System.arraycopy(data, 0, tmp, 0, packetLength);
			data = tmp;
			
			// based on the type of packet we received, take appropriate actions.
			switch (code) {
			case '\u0002':
				// feedback
				char feedbackCode = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				char feedbackLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());

				// record result based on response
				switch (feedbackCode) {
				case '\0':
					// OK
					return new SecureTargetFeedbackOK(data, version, code, feedbackCode);
	
				case '\n':
					// version mismatch
					String mismatch = extractString(data, 10, feedbackLength);
					return new SecureTargetFeedbackMismatchedVersion(data, version, code, feedbackCode, mismatch);
	
				case '\u0011':
					// no password required
					return new SecureTargetFeedbackNoPasswordRequired(data, version, code, feedbackCode);
	
				default: 
					// rejected connection
					String feedback = extractString(data, 10, feedbackLength);
					return new SecureTargetFeedbackRejected(data, version, code, feedbackCode, feedback);
				}
	
			case '\u0004':
				// encrypted challenge: everything after the 6-byte header
				byte[] challengeResponse = new byte[packetLength - 6];
				buffer.get(challengeResponse);
	
				return new SecureTargetEncryptedChallengeResponse(data, version, code, challengeResponse);
	
			case '\t':
				// authenticate challenge
				long algorithm = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
				long iterations = ByteArrayUtil.unsignedIntAsLong(buffer.getInt());
				char saltLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
				char challengeLength = ByteArrayUtil.unsignedShortAsChar(buffer.getShort());
	
				byte[] salt = new byte[saltLength];
				buffer.get(salt);
	
				byte[] challenge = new byte[challengeLength];
				buffer.get(challenge);
	
				return new SecureTargetAuthenticateChallengeResponse(data, version, code, algorithm, iterations, salt, challenge);
	
			default:
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Invalid code received in target response: " + (int) code);
				return new SecureTargetResult(data, HRESULT.INVALID_RTAS_FRAME_CODE);
			}
		} catch (IllegalArgumentException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Error interpreting frame: " + e.getMessage());
			return new SecureTargetResult(data, HRESULT.INVALID_DATA);
		} catch (BufferUnderflowException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Error interpreting frame: " + e.getMessage());
			return new SecureTargetResult(data, HRESULT.INVALID_DATA);
		} catch (IndexOutOfBoundsException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Error interpreting frame: " + e.getMessage());
			return new SecureTargetResult(data, HRESULT.INVALID_DATA);
		}
	}


	/**
	 * Extract a string from the incoming data, dropping one trailing NUL
	 *
	 * @param data the frame data
	 * @param offset start of the string
	 * @param length length of the string in bytes
	 * @return the extracted string
	 */
	public String extractString(byte[] data, int offset, char length) {
		String rejectionString = new String(data, offset, length);
		if(rejectionString.endsWith("\0")) {
			rejectionString = rejectionString.substring(0, rejectionString.length() - 1);
		}
		return rejectionString;
	}

	/**
	 * Returns the last error code from receiving a frame
	 *
	 * @return the last error code
	 */
	public HRESULT getLastErrorCode() {
		return lastErrorCode;
	}

	/**
	 * Closes down the socket used to talk to the target
	 *
	 * @return <code>HRESULT.OK</code> if the socket closed cleanly
	 */
	protected abstract HRESULT closeSocket();

	/**
	 * Sends the specified data to the target
	 *
	 * @param data to send across the wire
	 * @return error code from the attempt to send 
	 */
	protected abstract HRESULT send(byte[] data);

	/**
	 * Receives data from the wire up to the maximum size specified
	 *
	 * @param data that was read from the wire
	 * @param maxLen maximum size of data we could be receiving
	 * @return error code
	 */
	protected abstract HRESULT receive(byte[] data, int maxLen);	
}
