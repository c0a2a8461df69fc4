/*
 * Header control that sets a minimum severity for the log table through a read-only combo. It owns
 * a SeverityLevelFilter spanning SHUTDOWN to DEBUG2. Each selection either sets the filter's upper
 * bound and calls ensureAttached, or, for the item that maps to DEBUG2's ordinal, calls
 * ensureDetached; both paths then refresh the viewer.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import com.alrarix.tools.ide.bbt.debug.internal.ui.log.filter.SeverityLevelFilter;
import com.alrarix.tools.ide.bbt.target.core.internal.log.Slog2Severity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SeverityLevelControl extends AbstractFilterPanel<SeverityLevelFilter> {

	private Combo combo;
	private Label label;

	public SeverityLevelControl(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		final Slog2Severity min = Slog2Severity.SHUTDOWN;
		final Slog2Severity max = Slog2Severity.DEBUG2;
		setFilter(new SeverityLevelFilter(min, max));
		label = new Label(this, SWT.NONE);
		label.setText("Min. Sev.");
		combo = new Combo(this, SWT.READ_ONLY);
		Slog2Severity values[] = Slog2Severity.values();
		// The first and last enum constants are left out, so combo index i shows values[i + 1];
		// index 0 shows the constant with ordinal 1.
		for (int i = 1; i < values.length - 1; i++) {
			Slog2Severity severity = values[i];
			combo.add(severity.toString());
		}
		combo.add("All");
		// The listener adds 1 to this index, which gives max.ordinal(), so the first selection is
		// the one that calls ensureDetached.
		combo.select(max.ordinal() - 1);
		combo.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				int selection = combo.getSelectionIndex() + 1;
				if (selection == max.ordinal()) {
					ensureDetached();
				} else {
					getFilter().setUpperBound(selection);
					ensureAttached();
				}
				getViewer().refresh();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	public void setEnabled(boolean enabled) {
		label.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

}
