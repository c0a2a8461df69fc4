package com.alrarix.tools.ide.bbt.target.core.internal.log;

/**
 * Callback interface that can be used to receive slog2 log entries.
 */
public interface ISloginfoListener {
	
	/**
	 * Called with the log entries.
	 * @param event object containing the log entries
	 */
	public void processEvent( SloginfoEvent event );
}
