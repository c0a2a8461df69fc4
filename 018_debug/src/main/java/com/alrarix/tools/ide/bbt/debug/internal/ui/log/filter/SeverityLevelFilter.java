package com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter;

import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Entry;
import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Severity;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the log entries whose severity lies between two bounds, both included; the bounds are
 * severity ordinals, the most severe (SHUTDOWN) being 0.
 */
public class SeverityLevelFilter extends ViewerFilter {

	/** Entries that are errors or worse. */
	public static final SeverityLevelFilter ERROR_FILTER = new SeverityLevelFilter(Slog2Severity.SHUTDOWN, Slog2Severity.ERROR);

	/** Entries that are warnings. */
	public static final SeverityLevelFilter WARNING_FILTER = new SeverityLevelFilter(Slog2Severity.WARNING, Slog2Severity.WARNING);

	/**
	 * Ordinals follow the declaration order of Slog2Severity, so reordering that enum changes what
	 * every filter keeps. If lower exceeds upper, nothing is shown.
	 */
	private int lowerBound;
	private int upperBound;

	public SeverityLevelFilter(Slog2Severity min, Slog2Severity max) {
		lowerBound = min.ordinal();
		upperBound = max.ordinal();
	}

	/** @param upperBound the ordinal of the least severe level shown */
	public void setUpperBound(int upperBound) {
		// Only the upper bound moves, and it is not checked. ERROR_FILTER and WARNING_FILTER are
		// shared instances, so setting it on them affects all their users.
		this.upperBound = upperBound;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Non-entries and entries without a severity are never shown.
		if (!(element instanceof Slog2Entry) || ((Slog2Entry) element).getSeverity() == null) {
			return false;
		}
		int level = ((Slog2Entry) element).getSeverity().ordinal();
		return level >= lowerBound && level <= upperBound;
	}
}
