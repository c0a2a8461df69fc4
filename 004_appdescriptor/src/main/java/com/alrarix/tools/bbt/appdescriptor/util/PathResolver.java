package com.alrarix.tools.bbt.appdescriptor.util;

import com.alrarix.tools.bbt.appdescriptor.Container;

/**
 * Pluggable interface to resolve paths in the context of a container.
 * {@link #IDENTITY} returns a path <i>as given</i>.
 */
public interface PathResolver {

	/**
	 * context is the container against which a relative path is resolved.
	 */
	public String resolvePath(Container context, String path);

	static final PathResolver IDENTITY = new PathResolver() {
		@Override
		public String resolvePath(Container context, String path) {
			return path;
		}
	};
}
