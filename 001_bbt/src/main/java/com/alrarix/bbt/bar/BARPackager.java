package com.alrarix.bbt.bar;

import com.alrarix.bbt.packager.AssetGroup;
import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public final class BARPackager {
	/**
	 * Matches ${name} or ${name:rest}; the rest may not contain another "${", so nested variables
	 * are resolved in later passes.
	 */
	private static final Pattern VARIABLE_SUB_PATTERN = Pattern.compile("\\$\\{([^:}]+)(:(((?!\\$\\{).)*?))?}");
	private BAROutputStream stream;
	/**
	 * Insertion order is kept, so assets are written in the order they were added.
	 */
	private LinkedHashMap<String, File> m_sources = new LinkedHashMap<String, File>();

	/**
	 * Output archive file.
	 */
	private File m_output;

	/**
	 * Temporary archive file which is renamed to the output file when the
	 * package is complete.
	 */
	private File m_tempFile;


	/**
	 * The File to be removed after archiving
	 */
	private ArrayList<File> m_filesForCleanup;

	/**
	 * Provider of the BAR Manifest values.
	 */
	private final IBarManifestValueProvider provider;

	private LinkedHashMap<String, String> pathVars = new LinkedHashMap<String, String>();

	public IBarManifestValueProvider getProvider() {
		return provider;
	}

	/**
	 * Construct an object for creating BlackBerry archive file.
	 * <p>
	 * Provides interface to create a BlackBerry archive file from files.
	 * 
	 * @param provider
	 *            IBarManifestValueProvider which provides information for
	 *            generation of BAR Manifest file.
	 * 
	 * @see IBarManifestValueProvider
	 */
	public BARPackager(IBarManifestValueProvider provider, String barVersion) {
		super();

		stream = new BAROutputStream(provider, barVersion);

		this.provider = provider;
	}

	/**
	 * Returns BlackBerry archive stream object.
	 * 
	 * @return output stream object
	 */
	public BAROutputStream getStream() {
		return stream;
	}

	/**
	 * Set output filename.
	 */
	public void setOutput(File output) throws FileNotFoundException, IOException {
		this.m_output = output;

		initTempFile("BAR");
	}

	/**
	 * Add special files like the BAR manifests and the default icon.
	 * 
	 * @throws IOException
	 * @throws SAXException
	 */
	protected void addSpecialFiles() throws IOException, SAXException {
		// needs to see sources
		getBARStream().setSources(this.getSources());
		getBARStream().generateManifest();
	}

	/**
	 * Init temp file. Used internally.
	 */
	protected void initTempFile(String prefix) throws IOException {
		// The temp file is made in the output's directory, so the final renameTo stays on one file
		// system.
		m_tempFile = File.createTempFile(prefix, null, m_output.getAbsoluteFile().getParentFile());
		m_tempFile.deleteOnExit();
		getStream().setOutput(m_tempFile);
	}

	/**
	 * Returns the sources to add to the package. Internal.
	 */
	private Map<String, File> getSources() {
		return m_sources;
	}

	/**
	 * Set application configuration.
	 * 
	 */
	public void setPackageConfiguration(String configType) {
		getBARStream().setConfigType(configType);
	}

	/**
	 * Set debug host and switch to the debug configuration.
	 * 
	 */
	public void setDebugHost(String host) {
		if (host != null) {
			getBARStream().setConfigType(BARConfigType.BAR_DEBUG);
			getBARStream().setDebugHost(host);
		}
	}

	/**
	 * Returns BAR output stream.
	 * <p>
	 * Output stream is used to get a reference for <code>addFile().</code>
	 * 
	 * @return BAR output stream.
	 */
	public BAROutputStream getBARStream() {
		return getStream();
	}

	/**
	 * @param source
	 * @param root
	 */
	public void addSourceWithRoot(File source, File root) {
		addSourceWithRootAndBasePath(source, root, null);
	}

	/**
	 * Adds the source with a target path relative to the root, prefixed by
	 * the given base path if one is set.
	 * 
	 * @param source
	 * @param root
	 * @param prefixPath
	 */
	public void addSourceWithRootAndBasePath(File source, File root, String prefixPath) {
		String basePath = "";
		if (prefixPath != null && prefixPath.length() > 0) {
			basePath = prefixPath + "/";
		}
		// The archive path is the source path relative to root, e.g. root /a and source /a/b/c.png
		// give "b/c.png".
		addSourceWithPath(source, basePath + root.toURI().relativize(source.toURI()).getPath());
	}

	public void addSourceRecursivelyWithBasePath(File file, String targetPath, AssetGroup assetGroup) {
		if (file.isDirectory()) {
			// listFiles() returns null when the directory cannot be listed; such a directory then
			// yields no files.
			File[] children = file.listFiles();
			for (File child : children != null ? children : new File[0]) {
				File absoluteFile;
				try {
					// Canonical paths let the asset group filter see links resolved; on failure
					// the absolute path is used instead.
					absoluteFile = child.getAbsoluteFile().getCanonicalFile();
				} catch (IOException e) {
					absoluteFile = child.getAbsoluteFile();
				}
				if (assetGroup.isAccepted(absoluteFile)) {
					addSourceRecursivelyWithBasePath(absoluteFile, targetPath + "/" + child.getName(), assetGroup);
				}
			}
		} else {
			addSourceWithPath(file, targetPath);
		}
	}

	/**
	 * Add a file actual path and path inside archive.
	 * <p>
	 * Path within archive is why relative path needed and actual path is where
	 * to read file data from.
	 * <p>
	 * Path (first string argument) must be a relative.
	 * 
	 * @param source
	 * @param path
	 */
	public void addSourceWithPath(File source, String path) {
		// Keeps the archive being written from packaging itself.
		if (source.equals(m_tempFile)) {
			return;
		}

		// Adding the same file twice under one path is allowed; a different file under that path
		// is rejected.
		if (m_sources.containsKey(path)) {
			File other = m_sources.get(path);
			if (!other.equals(source)) {
				throw new IllegalArgumentException(Messages.getString("BARPackager.Conflicting", other.getPath(),
						source.getPath()));
			}
		}

		m_sources.put(path, source);
	}

	/**
	 * @return Map.Entry string path to file object
	 */
	public Map.Entry<String, File> getFirstElement() {
		// Throws NoSuchElementException when no sources are set.
		return (Map.Entry<String, File>) m_sources.entrySet().iterator().next();
	}

	/**
	 * @return sources size
	 */
	public int getSourcesSize() {
		return m_sources.size();
	}

	/**
	 * @param source
	 * @param path
	 */
	public void removeElement(File source, String path) {
		// Without a path, only the first entry mapped to the source is removed.
		if (path == null) {
			for (String key : m_sources.keySet()) {
				if (m_sources.get(key).equals(source)) {
					path = key;
					break;
				}
			}
		}
		if (path != null && m_sources.containsKey(path)) {
			m_sources.remove(path);
		}
	}

	/**
	 * Close all streams and input files.
	 */
	public void close() {
		// Errors are swallowed so that close can always be called during cleanup.
		try {
			cleanup();

			if (stream != null) {
				stream.close();
			}

			m_tempFile.delete();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Delete files which were added for cleanup
	 */
	protected void cleanup() {
		if (m_filesForCleanup != null) {
			for (File f : m_filesForCleanup) {
				deleteAll(f);
			}
		}
	}

	private static boolean deleteAll(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				// Stops at the first failed delete, leaving the remaining files in place.
				if (!deleteAll(child)) {
					return false;
				}
			}
		}
		if (!file.delete()) {
			return false;
		}
		return true;
	}

	/**
	 * Do create package. All input parameters must be set.
	 * <p>
	 * First add the special files, then add all sources in order.
	 * 
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SAXException
	 */
	public void createPackage() throws IOException, GeneralSecurityException, SAXException {
		if (m_output == null) {
			throw new IllegalStateException("output not set");
		}
		if (getSources().isEmpty()) {
			throw new IllegalStateException("inputs not set");
		}

		try {
			if (!getSources().isEmpty()) {
				// Manifests and icon go in first; the user sources follow in insertion order.
				addSpecialFiles();

				for (String path : getSources().keySet()) {
					File file = getSources().get(path);
					getStream().addFile(file, path, false, 0);
				}
			}
			// The zip must be closed before the rename so that the file is complete.
			getStream().close();

			renameOutput();
		} finally {
			// On success the temp file has been renamed, so this only removes a leftover after a
			// failure.
			if (m_tempFile != null && m_tempFile.exists()) {
				m_tempFile.delete();
			}
		}
	}

	/**
	 * Rename temporary file to output.
	 * 
	 * @throws IOException
	 */
	protected void renameOutput() throws IOException {
		// renameTo may fail on an existing target, so the old output is deleted first.
		if (m_output.exists()) {
			boolean deleteSucceeded = m_output.delete();
			if (!deleteSucceeded) {
				throw new IOException(Messages.getString("BARPackager.UnableToCreateOutputFile") + m_output.getPath());
			}
		}

		boolean renameSucceeded = m_tempFile.renameTo(m_output);
		if (!renameSucceeded) {
			throw new IOException(Messages.getString("BARPackager.UnableToCreateOutputFile") + m_output.getPath());
		}
	}

	public void addPathVariables(Map<String, String> vars) {
		pathVars.putAll(vars);
	}

	public void addProviderSourceFiles() {
		Collection<AssetGroup> assets = provider.getAssets();
		for (AssetGroup asset : assets) {
			String targetPath = substituteVariables(asset.getTargetPath());
			String localPath = substituteVariables(asset.getSourcePath());
			File file = canonicPath(localPath);

			if (file == null) {
				throw new IllegalArgumentException(Messages.getString("BARPackager.invalidAssetPath", asset.getSourcePath()));
			}
			addSourceRecursivelyWithBasePath(file, targetPath, asset);
		}
	}

	public String substituteVariables(String path) {
		// Backslashes are made forward slashes first, in both the path and the substituted value.
		String result = path.replaceAll("\\\\", "/");
		Matcher m = VARIABLE_SUB_PATTERN.matcher(result);
		if (m.find()) {
			String var = m.group(1);
			String sub = pathVars.get(var);
			if (sub == null) {
				throw new IllegalArgumentException(Messages.getString("BARPackager.unresolvedPathVar", var));
			}
			sub = sub.replaceAll("\\\\", "/");
			String remainder = m.group(3);
			// The rest is joined with exactly one added '/', e.g. root "/x" and rest "y" give
			// "/x/y".
			if (m.groupCount() >= 4 && remainder != null) {
				if (!(sub.endsWith("/") || remainder.startsWith("/"))) {
					sub += '/';
				}
				sub += remainder;
			}
			// Dollar signs are escaped for replaceFirst; the call recurses until no variable is
			// left, so a value that refers to itself never ends.
			result = substituteVariables(m.replaceFirst(sub.replaceAll("\\$", "\\\\\\$")));
		}
		return result;
	}

	private File canonicPath(String path) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			// Relative paths are resolved by the provider; a path that does not exist returns
			// null.
			file = new File(provider.resolveRelativePath(path));
		}
		file = file.getAbsoluteFile();
		if (!file.exists()) {
			return null;
		}
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			// failed to get canonical path. We'll have to continue with the
			// absolute one
		}
		return file;
	}

}
