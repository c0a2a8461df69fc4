package com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates;

/**
 * The kinds of output that a recursive-make project builds, each in variant folders whose names
 * start with its folder prefix: "o" for executables, "so" for shared libraries, "a" for static
 * libraries, "dll" for loadable modules.
 */
public enum OutputKind {
	/**
	 * The prefixes must stay the alternatives of the variant folder pattern in QNXProjectLayout
	 * and the BUILD_TYPE_ keys of its common makefile.
	 */
	EXECUTABLE("o"), //$NON-NLS-1$
	SHARED_LIB("so"), //$NON-NLS-1$
	STATIC_LIB("a"), //$NON-NLS-1$
	DLL("dll"), //$NON-NLS-1$
	/** No output: no variant folders. */
	NULL(""); //$NON-NLS-1$

	private final String folderPrefix;

	private OutputKind(String folderPrefix) {
		this.folderPrefix = folderPrefix;
	}

	public String folderPrefix() {
		return folderPrefix;
	}

	/** @return the output kind of a variant folder prefix, or {@link #NULL} */
	public static OutputKind forFolderPrefix(String prefix) {
		// NULL is skipped, so only the four real prefixes match; anything else, "" too, gives
		// NULL.
		for (OutputKind next : values()) {
			if (next != NULL && next.folderPrefix.equals(prefix)) {
				return next;
			}
		}
		return NULL;
	}
}
