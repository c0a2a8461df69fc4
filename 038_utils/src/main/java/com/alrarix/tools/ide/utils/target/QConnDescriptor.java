package com.alrarix.tools.ide.utils.target;

import java.util.Objects;

/**
 * A plain {@link IQConnDescriptor}. Two descriptors of the same target, host, port and keep-alive
 * setting are equal, so they may key a map of per-target services.
 */
public class QConnDescriptor implements IQConnDescriptor {

	private final String targetName;
	private final String hostName;
	private final int port;
	private final boolean keepAlive;

	public QConnDescriptor(String targetName, String hostName, int port, boolean keepAlive) {
		this.targetName = targetName;
		this.hostName = hostName;
		this.port = port;
		this.keepAlive = keepAlive;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	@Override
	public boolean equals(Object obj) {
		// Only another QConnDescriptor can be equal; another IQConnDescriptor implementation with
		// the same values is not.
		if (!(obj instanceof QConnDescriptor)) {
			return false;
		}
		QConnDescriptor other = (QConnDescriptor) obj;
		return Objects.equals(targetName, other.targetName) && Objects.equals(hostName, other.hostName)
				&& port == other.port && keepAlive == other.keepAlive;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, as map keys require.
		return Objects.hash(targetName, hostName, port, keepAlive);
	}

	@Override
	public String toString() {
		// Keep-alive is left out, so two unequal descriptors can print alike.
		return targetName + " (" + hostName + ":" + port + ")";
	}
}
