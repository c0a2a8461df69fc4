package com.alrarix.tools.bbt.qconndoor.internal.rtas;

import com.alrarix.tools.bbt.qconndoor.internal.HRESULT;
import com.alrarix.tools.bbt.qconndoor.logging.ILog;
import com.alrarix.tools.bbt.qconndoor.settings.IRTASSetting;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The connection to an RTAS server over TCP.
 */
public class RTASSocketConnection extends AbstractRTASConnection {

	/**
	 * The streams are null until connect succeeds, so connect must come before send or receive.
	 */
	private Socket socket;
	private OutputStream os;
	private DataInputStream is;

	public RTASSocketConnection(IRTASSetting settings) {
		super(settings);
	}

	/** Opens the socket and waits for the server's hello. */
	public HRESULT connect() {
		try {
			socket = new Socket();
			// The same timeout bounds the connect and each read, so a silent server fails the step
			// instead of blocking it.
			socket.setSoTimeout(RECEIVE_TIMEOUT_IN_SECONDS * 1000);
			socket.connect(new InetSocketAddress(settings.getHostname(), settings.getPort()), RECEIVE_TIMEOUT_IN_SECONDS * 1000);
			os = socket.getOutputStream();
			is = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.ERROR, "Unable to connect to RTAS server " + settings.getHostname() + ":" + settings.getPort() + ": " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Releases a half-opened socket; close accepts a socket never created.
			close();
			return HRESULT.FAIL;
		}
		return waitForHello();
	}

	public HRESULT send(byte[] data) {
		try {
			os.write(data);
			return HRESULT.OK;
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "RTAS send failed: " + e.getLocalizedMessage()); //$NON-NLS-1$
			return HRESULT.FAIL;
		}
	}

	/** Reads one frame, as long as its 4 byte length says, cut at maxLen. */
	public HRESULT receive(byte[] data, int maxLen) {
		try {
			is.readFully(data, 0, 4);
			// Unsigned little-endian; the mask keeps lengths above 2^31 positive so the min with
			// maxLen holds.
			long length = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
			// The length counts the 4 header bytes: a frame of 20 reads 16 more. Below 4 nothing
			// more is read; above maxLen the rest stays in the stream for the next read. data must
			// hold max(4, maxLen) bytes.
			is.readFully(data, 4, (int) Math.max(0, Math.min(length, maxLen) - 4));
			return HRESULT.OK;
		} catch (IOException e) {
			ILog.INSTANCE.log(ILog.LoggingLevel.DEBUG, "RTAS receive failed: " + e.getLocalizedMessage()); //$NON-NLS-1$
			return HRESULT.FAIL;
		}
	}

	public HRESULT close() {
		try {
			if (socket != null) {
				socket.close();
			}
			return HRESULT.OK;
		} catch (IOException e) {
			return HRESULT.FAIL;
		}
	}
}
