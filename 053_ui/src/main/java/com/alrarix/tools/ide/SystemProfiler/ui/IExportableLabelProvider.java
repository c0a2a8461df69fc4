package com.alrarix.tools.ide.SystemProfiler.ui;

/**
 * A label provider that can switch to plain values (raw numbers instead of formatted times) while
 * its table is exported.
 */
public interface IExportableLabelProvider {
	/** @return the state to hand back to resetAfterExport */
	Object prepareForExport();

	/**
	 * Gets back the state that prepareForExport returned.
	 */
	void resetAfterExport(Object state);
}
