package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter.PropertyMatchFilter;
import com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter.SeverityLevelFilter;
import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Entry;
import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Severity;
import com.alrarix.tools.ide.bbt.target.core.internal.log.SloginfoEvent;
import com.alrarix.tools.ide.bbt.target.core.internal.log.SloginfoEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class DeviceLogTest {

	/**
	 * Timestamp and buffer set are fixed; pid and user code stay unset.
	 */
	static Slog2Entry entry(Slog2Severity severity, String buffer, String message) {
		Slog2Entry entry = new Slog2Entry();
		entry.setTimestamp("Dec 12 10:00:00.000");
		entry.setSeverity(severity);
		entry.setBufferSet("app.1234");
		entry.setBufferName(buffer);
		entry.setMessage(message);
		return entry;
	}

	/**
	 * Depth-first, each parent before its children, so get(0) is the first match in that order.
	 */
	static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				find(child, type, found);
			}
		}
		return found;
	}

	/** The log panel lists what the target logs; the minimum severity and the message text filter it. */
	@Test
	void theLogListsEntriesAndFiltersThemBySeverityAndMessage() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			StreamPanel panel = new StreamPanel(shell, SWT.NONE);
			// Three entries of falling severity arrive in a single update.
			panel.processEvent(new SloginfoEvent(SloginfoEventType.UPDATE, Arrays.asList(entry(Slog2Severity.ERROR, "disk", "Write FAILED"),
					entry(Slog2Severity.WARNING, "power", "battery low"), entry(Slog2Severity.INFO, "launcher", "started app"))));
			// Runs posted work until the queue is empty. Without this loop the table would still
			// be empty when counted.
			while (display.readAndDispatch()) {
				// the table update is posted to the display
			}
			Table table = find(panel, Table.class, new ArrayList<Table>()).get(0);
			assertEquals(3, table.getItemCount());

			// The severity combo is picked by its WARNING item, not by its position among the
			// panel's combos.
			Combo severity = find(panel, Combo.class, new ArrayList<Combo>()).stream()
					.filter(c -> Arrays.asList(c.getItems()).contains("WARNING")).findFirst().get();
			severity.select(Arrays.asList(severity.getItems()).indexOf("WARNING"));
			// select alone sends no Selection event in SWT, so the listeners are notified by hand.
			severity.notifyListeners(SWT.Selection, new Event());
			// A minimum of WARNING keeps the ERROR and WARNING entries and drops INFO, so the
			// count goes from 3 to 2.
			assertEquals(2, table.getItemCount());

			// The count changes with no event dispatching in between, so the text filter applies
			// synchronously on setText. Only "Write FAILED" contains FAIL.
			find(panel, Text.class, new ArrayList<Text>()).get(0).setText("FAIL");
			assertEquals(1, table.getItemCount());
			// Column 1 holds the message.
			assertEquals("Write FAILED", table.getItem(0).getText(1));
		} finally {
			shell.dispose();
		}
	}

	/** Errors are the three worst levels and warnings their own; a buffer filter keeps one buffer, or all. */
	@Test
	void highlightAndBufferRules() {
		// ERROR_FILTER spans SHUTDOWN through ERROR, both included.
		assertTrue(SeverityLevelFilter.ERROR_FILTER.select(null, null, entry(Slog2Severity.SHUTDOWN, "b", "m")));
		assertTrue(SeverityLevelFilter.ERROR_FILTER.select(null, null, entry(Slog2Severity.ERROR, "b", "m")));
		assertFalse(SeverityLevelFilter.ERROR_FILTER.select(null, null, entry(Slog2Severity.WARNING, "b", "m")));
		assertTrue(SeverityLevelFilter.WARNING_FILTER.select(null, null, entry(Slog2Severity.WARNING, "b", "m")));
		// WARNING_FILTER spans the single level WARNING, so NOTICE falls outside it.
		assertFalse(SeverityLevelFilter.WARNING_FILTER.select(null, null, entry(Slog2Severity.NOTICE, "b", "m")));

		PropertyMatchFilter<Slog2Entry, String> buffer = new PropertyMatchFilter<Slog2Entry, String>();
		buffer.setPropertyExtractor(Slog2Entry::getBufferName);
		// With no matching value set, every buffer passes.
		assertTrue(buffer.select(null, null, entry(Slog2Severity.INFO, "disk", "m")));
		buffer.setMatchingPropertyValue("power");
		assertTrue(buffer.select(null, null, entry(Slog2Severity.INFO, "power", "m")));
		assertFalse(buffer.select(null, null, entry(Slog2Severity.INFO, "disk", "m")));
	}
}
