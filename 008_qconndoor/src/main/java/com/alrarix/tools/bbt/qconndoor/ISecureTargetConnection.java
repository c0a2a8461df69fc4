package com.alrarix.tools.bbt.qconndoor;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.internal.target.MismatchedSecureTargetVersionException;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

/**
 * Abstraction for connection to a secure target using qconndoor.
 */
public interface ISecureTargetConnection {
	///////////////////////////////////////////////////////////////////////////
	//Target version related constants
	///////////////////////////////////////////////////////////////////////////

	/** The highest version of qconndoor supported. */
	public static final int HIGHEST_SUPPORTED_VERSION = 2; 
	
	///////////////////////////////////////////////////////////////////////////
	//Target command constants
	///////////////////////////////////////////////////////////////////////////

	/** Initial greeting of the target. */
	public static final int TARGET_CODE_HELLO = 1; 
	/** Connection status feedback through RTAS to a user. */
	public static final int TARGET_CODE_FEEDBACK = 2; 
	/** Request to start the authorization process. */
	public static final int TARGET_CODE_START_REQUEST = 3; 
	/** Authorize response with encrypted challenge. */
	public static final int TARGET_CODE_ENCRYPTED_CHALLENGE_RESPONSE = 4; 
	/** Authorize response with decrypted challenge. */
	public static final int TARGET_CODE_DECRYPTED_CHALLENGE_RESPONSE = 5; 
	/** Keep the connection alive received from the target. */
	public static final int TARGET_CODE_KEEP_ALIVE = 6; 
	/** Request the target to send it's SSH key. */
	public static final int TARGET_CODE_SEND_SSH_KEY = 7; 
	/** Request the target to send the challenge string for the enhanced authentication. */
	public static final int TARGET_CODE_AUTHENTICATE_CHALLENGE_REQUEST = 8;
	/** String challenge response to the target. */
	public static final int TARGET_CODE_AUTHENTICATE_CHALLENGE_RESPONSE = 9;
	/** Start the enhanced authentication. */
	public static final int TARGET_CODE_AUTHENTICATE = 10;
	/** Request to start the target services (ie: SSH/VNC). */
	public static final int TARGET_CODE_START_SERVICES = 11; 
	/** Request to shutdown the connection to the target. */
	public static final int TARGET_CODE_CLOSE = 12;

	///////////////////////////////////////////////////////////////////////////
	//Target feedback constants
	///////////////////////////////////////////////////////////////////////////

	/** The last operation was successful. */
	public static final int TARGET_FEEDBACK_RESPONSE_OK = 0;
	/** Last operation returned and unexpected command. */
	public static final int TARGET_FEEDBACK_UNEXPECTED_COMMAND = 1; 
	/** Authorize challenge failure. */
	public static final int TARGET_FEEDBACK_CHALLENGE_FAILURE = 2;
	/** A version mismatch between the supported target and this host. */
	public static final int TARGET_FEEDBACK_VERSION_MISMATCH = 10;
	/** Connection through NDEBUG or without password detected. Use old authentication method. */
	public static final int TARGET_FEEDBACK_NO_PASSWORD_REQUIRED = 17; 

	/**
	 * Get the settings for the target or null if none were provided at construction time.
	 * @return the target settings or null if none provided.
	 */
	public abstract ISecureTargetSetting getSettings();
	
	/**
	 * Perform pre-connection steps such as authenticating and exchanging public keys
	 * @return true if prep-connect succeeded, otherwise false if anything went wrong.
	 */
	public abstract boolean preConnect();
	
	/**
	 * Authenticate the connection with the target. It's completed when the method returns successful.
	 * The RTAS must be already connected beforehand.
	 * @return the last error after the connection was created.
	 * @throws MismatchedSecureTargetVersionException if a mismatched error occurs.
	 */
	public abstract HRESULT connect() throws MismatchedSecureTargetVersionException;

	/**
	 * Get the last error after the connection was created.
	 * @return the last error after the connection was created. 
	 */
	public abstract HRESULT getLastErrorCode();

	/**
	 * Close this connection to the secure target.
	 * @return the HRESULT of the operation.
	 */
	public abstract HRESULT close();
	
	/**
	 * Authenticate by setting local password in qconndoor's internal database.
	 * @param password the local password for use on the target.
	 * @return if the password is set successfully.
	 */
	public abstract HRESULT authenticate(IRTASConnection rtasConnection, byte[] password);
	
	/**
	 * Send a keep-alive packet to keep the connection alive to the target and receive a keep-alive packet back from the target.
	 * @return the HRESULT of the operation.
	 */
	public abstract HRESULT keepAlive();
	
	/**
	 * @return true if connection is opened.
	 */
	public abstract boolean isConnected();
}
