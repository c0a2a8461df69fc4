package com.alrarix.tools.ide.target.core.model;

import org.eclipse.core.runtime.CoreException;

/**
 * Builds the refreshes of the target models an update site shows.
 */
public interface IUpdateController {

	/** @return one request a model shown by the site, each at the given index */
	ITargetRefreshRequest[] buildRefreshRequests(IRefreshIndex index) throws CoreException;
}
