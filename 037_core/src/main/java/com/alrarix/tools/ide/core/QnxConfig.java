package com.alrarix.tools.ide.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SDK installs known to this machine: one XML file per install in the <code>qconfig</code>
 * folder of the QNX configuration location (the folder named by the environment variable
 * QNX_CONFIGURATION). Each file reads
 * <pre>
 * &lt;installation&gt;
 *   &lt;name&gt;...&lt;/name&gt; &lt;version&gt;...&lt;/version&gt; &lt;base&gt;...&lt;/base&gt;
 *   &lt;host&gt;...&lt;/host&gt; &lt;target&gt;...&lt;/target&gt;
 * &lt;/installation&gt;
 * </pre>
 * where a relative host or target folder is taken from the base folder.
 */
public class QnxConfig {

	public static final String ENV_CONFIGURATION = "QNX_CONFIGURATION"; //$NON-NLS-1$

	private final File configurationDir;

	/**
	 * @param configurationDir the QNX configuration location (holding <code>qconfig</code>), or
	 *        <code>null</code> for none
	 */
	public QnxConfig(File configurationDir) {
		this.configurationDir = configurationDir;
	}

	/** The configuration named by the environment, or an empty one. */
	static QnxConfig fromEnvironment() {
		String location = System.getenv(ENV_CONFIGURATION);
		// An empty value counts as unset, so getInstalls gives an empty list rather than reading a
		// "qconfig" folder relative to the working directory.
		return new QnxConfig((location == null || location.isEmpty()) ? null : new File(location));
	}

	/**
	 * The installs of the <code>qconfig</code> folder, in file-name order; files that hold no
	 * install are skipped.
	 */
	public List<InstallData> getInstalls() {
		List<InstallData> result = new ArrayList<InstallData>();
		// listFiles gives null when the folder is missing or cannot be listed, and the check below
		// turns that into an empty list. The suffix test is case-sensitive.
		File[] files = (configurationDir == null) ? null
				: new File(configurationDir, "qconfig").listFiles((dir, name) -> name.endsWith(".xml")); //$NON-NLS-1$ //$NON-NLS-2$
		if (files != null) {
			// Files sort by path name, so the order does not depend on the directory listing.
			Arrays.sort(files);
			for (File next : files) {
				// parseFile gives null for a bad file, which fails this instanceof test, so one
				// bad file never stops the others.
				Object data = parseFile(next);
				if (data instanceof InstallData) {
					result.add((InstallData) data);
				}
			}
		}
		return result;
	}

	/**
	 * Reads one configuration file.
	 *
	 * @return its {@link InstallData}, or <code>null</code> when the file cannot be read or does
	 *         not describe an install with host and target folders
	 */
	public static Object parseFile(File file) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Replaces the parser's default error reporting. Fatal errors still throw and end in
			// the catch below.
			builder.setErrorHandler(new DefaultHandler());
			Element root = builder.parse(file).getDocumentElement();
			if (!"installation".equals(root.getTagName())) { //$NON-NLS-1$
				return null;
			}
			String base = text(root, "base"); //$NON-NLS-1$
			// A relative folder joins the base, e.g. base /opt/sdk2 and host "host" give
			// /opt/sdk2/host.
			String host = resolve(base, text(root, "host")); //$NON-NLS-1$
			String target = resolve(base, text(root, "target")); //$NON-NLS-1$
			if (host == null || target == null) {
				return null;
			}
			String name = text(root, "name"); //$NON-NLS-1$
			if (name == null) {
				// Drops the four-character ".xml" suffix, e.g. "sdk7.xml" gives "sdk7".
				name = file.getName().substring(0, file.getName().length() - ".xml".length()); //$NON-NLS-1$
			}
			return new InstallData(name, text(root, "version"), base, host, target); //$NON-NLS-1$
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes the first element of that tag anywhere below the parent. A blank or missing element
	 * gives null.
	 */
	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		if (nodes.getLength() == 0) {
			return null;
		}
		String value = nodes.item(0).getTextContent().trim();
		return value.isEmpty() ? null : value;
	}

	private static String resolve(String base, String dir) {
		// Absolute folders are kept as written, and so are relative ones when there is no base.
		if (dir == null || base == null || new File(dir).isAbsolute()) {
			return dir;
		}
		return new File(base, dir).getPath();
	}

	/**
	 * One SDK install: its name, version and base, host and target folders. Two instances are
	 * equal when all of these are.
	 */
	public static class InstallData {
		private final String name;
		private final String version;
		private final String baseDir;
		private final String hostDir;
		private final String targetDir;

		public InstallData(String name, String version, String baseDir, String hostDir, String targetDir) {
			this.name = name;
			this.version = version;
			this.baseDir = baseDir;
			this.hostDir = hostDir;
			this.targetDir = targetDir;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}

		public String getBaseDir() {
			return baseDir;
		}

		public String getHostDir() {
			return hostDir;
		}

		public String getTargetDir() {
			return targetDir;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof InstallData)) {
				return false;
			}
			InstallData other = (InstallData) obj;
			return Objects.equals(name, other.name) && Objects.equals(version, other.version)
					&& Objects.equals(baseDir, other.baseDir) && Objects.equals(hostDir, other.hostDir)
					&& Objects.equals(targetDir, other.targetDir);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, version, baseDir, hostDir, targetDir);
		}
	}
}
