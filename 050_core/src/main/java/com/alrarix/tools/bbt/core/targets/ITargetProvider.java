package com.alrarix.tools.bbt.core.targets;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Supplies the targets of one target framework.
 */
public interface ITargetProvider {

	/** Whether the targets report their connection status. */
	boolean supportsConnectionStatus();

	/** The targets with their details. */
	List<ITarget> getTargetsDetailed(IProgressMonitor monitor);
}
