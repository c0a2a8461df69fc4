package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.appdescriptor.Container;

import org.eclipse.core.resources.IProject;

/**
 * Interface of objects that resolve paths contained in an <code>IAppDescriptor</code>.
 */
public interface IPathResolver {

	/**
	 * Turns a path as written in the descriptor into a usable location, evaluated against the
	 * given container.
	 */
	String resolve(Container context, String path);

	/**
	 * Inverse of resolve: turns a location back into the form to store in the descriptor.
	 */
	String deresolve(Container context, String path);

	static interface IProvider {

		IPathResolver getPathResolver(IProject project);
	}
}
