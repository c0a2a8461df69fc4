package com.alrarix.tools.bbt.internal.core.packaging;

import com.alrarix.bbt.bar.BARManifestParser;
import com.alrarix.bbt.bar.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reads the manifest of an application package (META-INF/MANIFEST.MF, or a localized
 * META-INF/MANIFEST_&lt;locale&gt;.bbr): its attributes by name, in the order they first appear,
 * each with all its values in file order. The lines are parsed by the packagers' own
 * {@link BARManifestParser}; lines the packager folded are joined first.
 */
public class BARManifest {

	public static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

	/**
	 * The names are kept apart from the parser, in order of first appearance. getAttributes asks
	 * the parser only for names seen here.
	 */
	private final Set<String> names = new LinkedHashSet<String>();
	private final BARManifestParser.BarManifestAttributes attributes;

	/** Reads the manifest of a package file. */
	public BARManifest(File bar) throws IOException {
		this(text(bar, MANIFEST_ENTRY));
	}

	/** Reads a manifest from a stream, which is closed. */
	public BARManifest(InputStream manifest) throws IOException {
		this(read(manifest));
	}

	public BARManifest(String text) {
		// CRLF becomes LF, then each newline followed by a space is dropped to join folded lines.
		// For example, "Name: ab\n cd" becomes "Name: abcd".
		String unfolded = text.replace("\r\n", "\n").replace("\n ", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String line : unfolded.split("\n")) { //$NON-NLS-1$
			// The first ": " splits name from value, so values may contain ": ". Lines without
			// one, or starting with it, add no name.
			int colon = line.indexOf(": "); //$NON-NLS-1$
			if (colon > 0) {
				names.add(line.substring(0, colon).trim());
			}
		}
		// The parser gets the same unfolded text, so its names match those collected.
		attributes = BARManifestParser.parseManifestText(unfolded);
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			// The bytes are decoded as UTF-8, and the try closes the stream even when reading
			// fails.
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String text(File bar, String entry) throws IOException {
		String text = FileUtils.readZipTextEntry(bar, entry, FileUtils.UTF_8);
		// A package without the entry is an error, not an empty manifest.
		if (text == null) {
			throw new IOException(bar + " has no " + entry); //$NON-NLS-1$
		}
		return text;
	}

	/** The localized manifest of a package for a locale of its Package-Locale attribute. */
	public static InputStream getManifestInputStream(File bar, String locale) throws IOException {
		return new ByteArrayInputStream(text(bar, "META-INF/MANIFEST_" + locale + ".bbr").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The attribute names in the order they first appear. */
	public Iterable<String> getAttributeNames() {
		return Collections.unmodifiableSet(names);
	}

	/** All values of an attribute in file order; empty when there is none. */
	public List<String> getAttributes(String name) {
		List<String> result = new ArrayList<String>();
		if (names.contains(name)) {
			try {
				// Values are read by index until the parser reports there is no more.
				for (int i = 0;; i++) {
					result.add(attributes.getAttribute(name, i));
				}
			} catch (IndexOutOfBoundsException e) {
				// that was the last value
			}
		}
		return result;
	}

	/** The first value of an attribute, or <code>null</code>. */
	public String getFirstAttribute(String name) {
		List<String> values = getAttributes(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/** Whether two value lists are equal, <code>null</code> equal to <code>null</code> only. */
	public static boolean equals(List<String> values, List<String> others) {
		return Objects.equals(values, others);
	}

	/** Two manifests are equal when they have the same attributes with the same values. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BARManifest)) {
			return false;
		}
		BARManifest other = (BARManifest) obj;
		if (!names.equals(other.names)) {
			return false;
		}
		for (String next : names) {
			if (!getAttributes(next).equals(other.getAttributes(next))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The hash comes from the names only. This agrees with equals, since equal manifests have
		// equal names.
		return names.hashCode();
	}
}
