package com.alrarix.tools.ide.SystemProfiler.ui.search;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceEventProvider;
import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;
import com.alrarix.tools.ide.SystemProfiler.core.condition.ITraceEventCondition;
import com.alrarix.tools.ide.SystemProfiler.core.parser.TraceEventIterator;
import com.alrarix.tools.ide.SystemProfiler.ui.editor.SystemProfilerEditor;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.ITimeRangeSelection;
import com.alrarix.tools.ide.SystemProfiler.ui.panes.TimeRangeSelection;

import java.util.Arrays;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Finds the events of a range that a condition selects and marks them in the trace's editor,
 * selecting the range from the first match to the last.
 */
public class RunTraceSearchAction extends Action {
	final ITraceEventCondition fCondition;
	final ITraceEventProvider fProvider;
	final ITimeRangeSelection fRange;

	public RunTraceSearchAction(ITraceEventCondition condition, ITraceEventProvider provider, ITimeRangeSelection range) {
		super("Search");
		fCondition = condition;
		fProvider = provider;
		fRange = range;
	}

	public void run() {
		// A one-element array lets the lambda hand back its result.
		final long[][] found = new long[1][];
		// Searches on the calling thread, showing the busy cursor meanwhile.
		BusyIndicator.showWhile(null, () -> found[0] = search());
		long[] cycles = found[0];
		SystemProfilerEditor editor = findEditor();
		if (editor != null) {
			// Setting the results fires a SEARCH event to the pane info's listeners.
			editor.getUIModel().getActivePaneInfo().setSearchResults(cycles);
			// With no matches, the selected range stays as it was.
			if (cycles.length > 0)
				editor.setSelectedRange(new TimeRangeSelection(fProvider, cycles[0], cycles[cycles.length - 1]));
		}
		// The message shows even when no editor of this trace is open.
		MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Search",
				cycles.length + " events match " + fCondition.getConditionName() + ".");
	}

	/** @return the cycles of the matching events */
	public long[] search() {
		// Grows by doubling from 16, then is trimmed to the count. For example, 20 matches grow it
		// to 32 and return 20.
		long[] cycles = new long[16];
		int n = 0;
		TraceEventIterator it = new TraceEventIterator(fProvider, fRange.getStartCycle(), fRange.getEndCycle(), null);
		while (it.hasNext()) {
			TraceEvent ev = (TraceEvent) it.next();
			if (fCondition.select(fProvider, ev, null)) {
				if (n == cycles.length)
					cycles = Arrays.copyOf(cycles, n * 2);
				cycles[n++] = ev.getCycle();
			}
		}
		return Arrays.copyOf(cycles, n);
	}

	SystemProfilerEditor findEditor() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference ref : page.getEditorReferences()) {
					// Only editors already created are checked, and the match is by the very same
					// provider object.
					if (ref.getEditor(false) instanceof SystemProfilerEditor
							&& ((SystemProfilerEditor) ref.getEditor(false)).getEventProvider() == fProvider)
						return (SystemProfilerEditor) ref.getEditor(false);
				}
			}
		}
		return null;
	}
}
