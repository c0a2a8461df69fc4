package com.alrarix.tools.ide.SystemProfiler.ui.panes;

/** The range that was selected before a range selection change. */
public class RangeSelectionEvent {
	/**
	 * Equal to the new range when there was no earlier selection.
	 */
	public final long oldStartCycle;
	public final long oldEndCycle;

	public RangeSelectionEvent(long oldStartCycle, long oldEndCycle) {
		this.oldStartCycle = oldStartCycle;
		this.oldEndCycle = oldEndCycle;
	}
}
