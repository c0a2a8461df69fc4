package com.alrarix.tools.ide.SystemProfiler.ui.panes;

import com.alrarix.tools.ide.SystemProfiler.core.ITraceElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which elements of a pane's trace the user selected.
 */
public class ElementsStates {
	final PaneInfo fInfo;
	/**
	 * A linked set keeps elements in the order they were selected and holds no duplicates.
	 */
	final Set<ITraceElement> fSelected = new LinkedHashSet<ITraceElement>();

	ElementsStates(PaneInfo info) {
		fInfo = info;
	}

	/**
	 * @param selected true for the selected elements, false for all the others
	 */
	public synchronized ITraceElement[] getSelectedElements(boolean selected) {
		if (selected)
			return fSelected.toArray(new ITraceElement[fSelected.size()]);
		List<ITraceElement> others = new ArrayList<ITraceElement>();
		// The others are every trace element that is not selected, in the order the element
		// manager returns them.
		ITraceElement[] all = fInfo.getEventProvider().getTraceElementManager().getAllElements();
		for (int i = 0; i < all.length; i++) {
			if (!fSelected.contains(all[i]))
				others.add(all[i]);
		}
		return others.toArray(new ITraceElement[others.size()]);
	}

	public synchronized boolean isSelected(ITraceElement element) {
		return fSelected.contains(element);
	}

	/**
	 * @param add true to add the elements to the selection (toggling those already in it), false
	 *            to replace it
	 */
	public void select(ITraceElement[] elements, boolean add) {
		synchronized (this) {
			if (!add)
				fSelected.clear();
			for (ITraceElement e : Arrays.asList(elements)) {
				// Adding toggles. For example, with {a, b} selected, adding {a} leaves {b} and
				// adding {c} gives {a, b, c}.
				if (!add || !fSelected.remove(e))
					fSelected.add(e);
			}
		}
		// Fired outside the lock, even when nothing changed, so listeners on other threads can
		// read the selection without waiting.
		fInfo.fireEvent(new PaneInfoEvent(PaneInfoEvent.ELEMENTS, PaneInfoEvent.ELEMENTS_SELECTION, null));
	}
}
