package com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter;

import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Entry;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.RunAutomaton;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the log entries whose whole message, lowercased, the automaton accepts; with no automaton
 * every entry is shown.
 */
public class MessageRegexFilter extends ViewerFilter {

	private RunAutomaton automaton;

	public void setFilterAutomaton(Automaton automaton) {
		// The automaton is compiled into a RunAutomaton once here, so select does no compilation
		// per entry. A null argument turns the filter off.
		this.automaton = automaton == null ? null : new RunAutomaton(automaton);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (automaton == null) {
			return true;
		}
		String message = element instanceof Slog2Entry ? ((Slog2Entry) element).getMessage() : null;
		// Non-entries and entries without a message are hidden while a filter is set. Matching is
		// on the lowercased whole message: "Write FAILED" is tested as "write failed".
		return message != null && automaton.run(message.toLowerCase());
	}
}
