package com.alrarix.tools.ide.utils.target;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * One connection to a target's agent. The agent speaks lines of UTF-8 text ending in '\n' (a '\r'
 * before it is dropped); words are separated by one space, and a word holding a space, '%', tab,
 * '\r' or '\n' carries it as %XX. The first request picks the service that the rest of the
 * connection talks to:
 *
 * <pre>
 * service &lt;name&gt;      -&gt; OK | ERROR &lt;errno&gt; &lt;message&gt;
 * </pre>
 *
 * After that each service has its own requests (see the service classes). A request of the file,
 * launch, control and system-information services is answered by {@code OK [words]} or
 * {@code ERROR <errno> <message>}; the second becomes a {@link QConnException}.
 * <p>
 * A connection serves one service: a service built on a connection that already serves another
 * opens a connection of its own to the same target.
 */
public class QConnSocket {

	private final String targetName;
	private final String hostName;
	private final int port;
	private final boolean keepAlive;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private String service;

	public QConnSocket(String hostName, int port) throws IOException {
		this(hostName, hostName, port, false);
	}

	public QConnSocket(IQConnDescriptor descriptor) throws IOException {
		this(descriptor.getTargetName(), descriptor.getHostName(), descriptor.getPort(), descriptor.isKeepAlive());
	}

	private QConnSocket(String targetName, String hostName, int port, boolean keepAlive) throws IOException {
		this.targetName = targetName;
		this.hostName = hostName;
		this.port = port;
		this.keepAlive = keepAlive;
		// Created unconnected so that a failed connect can still be closed below.
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(hostName, port));
			socket.setKeepAlive(keepAlive);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			// Closed here because the caller never gets the object to close it.
			socket.close();
			throw e;
		}
	}

	/** @return the name of the target this connection goes to */
	public String getTargetName() {
		return targetName;
	}

	/** @return the service this connection talks to, or null before one is picked */
	public String getService() {
		return service;
	}

	/**
	 * Sets the read timeout; a read that waits longer throws
	 * {@link java.net.SocketTimeoutException}.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	/** @return the agent's replies, as received */
	public InputStream getInputStream() {
		return in;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing is left to release
		}
	}

	/**
	 * Returns a connection that talks to the named service: this one when it serves no service
	 * yet or serves that one, else a new connection to the same target.
	 */
	synchronized QConnSocket forService(String name) throws IOException {
		// The service is recorded only after OK, so a refused request leaves this connection free
		// for another try.
		if (service == null) {
			request("service", name);
			service = name;
			return this;
		}
		if (service.equals(name)) {
			return this;
		}
		// Same target, host, port and keep-alive; the returned connection is then the caller's to
		// close.
		QConnSocket other = new QConnSocket(targetName, hostName, port, keepAlive);
		try {
			return other.forService(name);
		} catch (IOException e) {
			// Nobody else holds the new connection, so it is closed when its service is refused.
			other.close();
			throw e;
		}
	}

	/** Sends one line made of the given words, each escaped. */
	synchronized void sendLine(Object... words) throws IOException {
		StringBuilder line = new StringBuilder();
		for (Object word : words) {
			if (line.length() > 0) {
				line.append(' ');
			}
			// Numbers go out as decimal; each word is escaped, e.g. "a b" goes as "a%20b".
			line.append(escape(String.valueOf(word)));
		}
		sendRaw(line.toString());
	}

	/** Sends one line as it is. */
	synchronized void sendRaw(String line) throws IOException {
		// The line is not escaped: a '\n' inside it would reach the agent as two requests.
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	synchronized void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// Flushed so that the agent has the payload before the caller waits for a reply.
		out.flush();
	}

	/**
	 * Sends a request and reads its answer.
	 *
	 * @return the words after OK
	 * @throws QConnException when the service answers ERROR or with no OK
	 */
	synchronized String[] request(Object... words) throws IOException {
		// Holding the lock across send and read keeps another thread's request from taking this
		// answer; callers that read more data after the reply lock this object themselves.
		sendLine(words);
		return readReply();
	}

	synchronized String[] readReply() throws IOException {
		String line = readLine();
		if (line == null) {
			throw new EOFException("the target closed the connection");
		}
		// An empty line gives one empty word, which ends in the "unexpected answer" error.
		String[] words = line.isEmpty() ? new String[] { "" } : line.split(" ");
		for (int i = 0; i < words.length; i++) {
			words[i] = unescape(words[i]);
		}
		if (words[0].equals("OK")) {
			String[] rest = new String[words.length - 1];
			System.arraycopy(words, 1, rest, 0, rest.length);
			return rest;
		}
		// The message is one escaped word, so words[2] holds all of it: "ERROR 2 No%20such%20file"
		// gives "No such file (errno 2)".
		if (words[0].equals("ERROR") && words.length > 2) {
			throw new QConnException(words[2] + " (errno " + words[1] + ")");
		}
		throw new QConnException("unexpected answer from the target: " + line);
	}

	/** @return the next line without its end, or null at the end of the stream */
	synchronized String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Bytes are gathered before decoding so that a multi-byte UTF-8 character is not split.
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				// A last line without '\n' is still returned; null comes only when nothing was
				// read.
				return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
			}
			line.write(c);
		}
		String text = line.toString(StandardCharsets.UTF_8);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	synchronized void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			// A read may return fewer bytes than asked, so it loops until len reaches 0.
			int n = in.read(b, off, len);
			if (n == -1) {
				throw new EOFException("the target closed the connection");
			}
			off += n;
			len -= n;
		}
	}

	static String escape(String word) {
		StringBuilder result = new StringBuilder();
		for (char c : word.toCharArray()) {
			if (c == ' ' || c == '%' || c == '\t' || c == '\r' || c == '\n') {
				// A space becomes "%20" and '%' itself "%25", so unescape can tell escapes from
				// text.
				result.append(String.format("%%%02X", (int) c));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	static String unescape(String word) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (c == '%' && i + 2 < word.length()) {
				// The two characters after '%' are read as hex; a pair that is not hex throws
				// NumberFormatException.
				result.append((char) Integer.parseInt(word.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
