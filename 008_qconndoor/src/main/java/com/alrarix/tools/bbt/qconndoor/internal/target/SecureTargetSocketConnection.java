/*
 * Socket transport for the target handshake: it opens a TCP connection to the host and port in the
 * settings and supplies the send, receive and closeSocket calls that the base class protocol uses.
 * connect opens the socket if needed, wraps its streams and then runs the hello exchange.
 * preConnect only opens the socket, so sends fail until connect has set the streams. Any I/O error
 * closes the socket, so later calls fail at their closed-socket checks.
 */
package com.alrarix.tools.bbt.qconndoor.internal.target;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.ISecureTargetSetting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Instantiated object to represent this connection as a socket
 *
 */
public class SecureTargetSocketConnection extends AbstractSecureTargetConnection {
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout, so a silent target
	 * makes readFully throw after 10 seconds, which receive reports as FAIL.
	 */
	private static final int SOCKET_TIMEOUT = 10000;
	Socket activeConnection;
	DataOutputStream os;
	DataInputStream is;

	/**
	 * Constructor
	 *
	 * @param settings
	 * @param autoManage
	 */
	public SecureTargetSocketConnection(ISecureTargetSetting settings, boolean autoManage) {
		super(settings, autoManage);
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection#isConnected()
	 */
	public boolean isConnected() {
		if(activeConnection != null && !activeConnection.isClosed()) {
			return true;
		} else {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.internal.target.AbstractSecureTargetConnection#send(byte[])
	 */
	public HRESULT send(byte[] data) {
		// os is set only by connect, so a socket opened by preConnect alone is rejected here.
		if(activeConnection == null || os == null || activeConnection.isClosed() || activeConnection.isOutputShutdown()) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Attempted to send to closed socket.");
			return HRESULT.FAIL;
		}
		
		try {
			os.write(data);
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, e.getLocalizedMessage());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Error sending data.");
			closeSocket();
			return HRESULT.FAIL;
		}
		
		return HRESULT.OK;
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.internal.target.AbstractSecureTargetConnection#receive(byte[], int)
	 */
	public HRESULT receive(byte[] data, int maxLen) {
		if(activeConnection == null || activeConnection.isClosed() || activeConnection.isInputShutdown()) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Attempted to read from closed socket.");
			return HRESULT.FAIL;
		}
		
		// wait for a reply
		if (is != null) {
			try {
				// A reply may arrive split across packets, so the frame is read as long as its 2 byte
				// length says, cut at maxLen; a closed stream fails the read.
				is.readFully(data, 0, 2);
				// Worked example: header bytes 0x00 0x20 give a length of 32, so 30 more bytes
				// fill data[2..31]. A length of 300 with maxLen 255 reads only 253 more bytes. A
				// length below 2 reads nothing more. data must hold at least maxLen bytes.
				is.readFully(data, 2, Math.max(0, Math.min((data[0] & 0xff) << 8 | (data[1] & 0xff), maxLen) - 2));
			} catch(IOException e) {
				ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, e.toString());
				ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Error receiving data.");
				closeSocket();
				return HRESULT.FAIL;
			}
		}

		return HRESULT.OK;
	}
	
	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection#preConnect()
	 */
	public boolean preConnect() {
		boolean isConnected = isConnected();
		
		// An already open socket is reused; failures from openSocket are swallowed, so false is
		// the only sign that the connection attempt failed.
		if(!isConnected) {
			try {
				openSocket();
				isConnected = true;
			} catch (SocketException e) {
				// otherwise gobble it.
			} catch (IOException e) {
				// otherwise gobble it.
			}
		}
		
		return isConnected;
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.ISecureTargetConnection#connect()
	 */
	public HRESULT connect() throws MismatchedSecureTargetVersionException {
		try 
		{
			if(!isConnected()) {
				openSocket();
			}
			
			// Fresh streams are wrapped around the current socket on every connect, including a
			// socket left open by preConnect.
			os = new DataOutputStream(activeConnection.getOutputStream());
			is = new DataInputStream(activeConnection.getInputStream());
		} 
		catch (UnknownHostException e) 
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Lookup failed: " + e.getLocalizedMessage());
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Could not find a DNS entry for the target specified.");
			return HRESULT.FAIL;
		} 
		catch (IOException e) 
		{
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Connection failed: " + e.getLocalizedMessage());
			return HRESULT.FAIL;
		}
		
		// A version mismatch from the hello exchange propagates as an exception after the base
		// class has closed the socket.
		return waitForHello();
	}
	
	/**
	 * activeConnection is assigned only after a successful connect, and a half-opened socket is
	 * closed before the error is rethrown.
	 */
	private void openSocket() throws SocketException, IOException {
		Socket socket = new Socket();
		try {
			socket.setSoTimeout(SOCKET_TIMEOUT);
			socket.connect(new InetSocketAddress(settings.getHostname(), settings.getPort()), SOCKET_TIMEOUT);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException closeError) {
				// nothing more to release
			}
			throw e;
		}
		activeConnection = socket;
	}

	/* (non-Javadoc)
	 * @see com.alrarix.tools.bbt.qconndoor.internal.target.AbstractSecureTargetConnection#closeSocket()
	 */
	public HRESULT closeSocket() {
		// activeConnection is cleared even when closing throws, so isConnected reports false
		// afterwards; the stream fields keep their old objects.
		try {
			if(activeConnection != null) {
				activeConnection.close();
				if(os != null) {
					os.close();
				}
				
				if(is != null) {
					is.close();
				}
			}
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "Failed to close socket connection");
			activeConnection = null;
			return HRESULT.FAIL;
		}

		activeConnection = null;
		return HRESULT.OK;
	}
}
