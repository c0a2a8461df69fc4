package com.alrarix.tools.ide.target.core.model;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * One refresh of a target model: the element requests it holds are handed to the data providers
 * that serve their keys. It runs in the calling thread ({@link #run}) or as a job
 * ({@link #start}, {@link #perform}).
 */
public interface ITargetRefreshRequest {

	/**
	 * All data this refresh gathers is kept at this index; a snapshot's refresh moves its current
	 * index to it.
	 */
	IRefreshIndex getRefreshIndex();

	/** Refreshes in the calling thread. */
	IStatus run(IProgressMonitor monitor);

	/** Starts the refresh as a job. */
	void start();

	/**
	 * Starts the refresh as a job and waits for its end, at most the timeout (milliseconds).
	 *
	 * @return whether the refresh ended in time
	 */
	boolean perform(long timeout);

	/** Whether the job shows its progress to the user. */
	void showProgress(boolean show);

	/** Whether the request lets go of its element requests once done. */
	void setDisposeOnCompletion(boolean dispose);
}
