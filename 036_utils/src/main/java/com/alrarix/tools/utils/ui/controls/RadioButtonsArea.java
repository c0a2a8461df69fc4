package com.alrarix.tools.utils.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A titled group of radio buttons, one per {label, value} row, that reads and selects by value.
 */
public class RadioButtonsArea extends Composite {

	private final Button[] buttons;

	/**
	 * Each row is {label, value}, and only its first two entries are read. The columns value sets
	 * the group's grid, not this composite's.
	 */
	public RadioButtonsArea(Composite parent, String title, int columns, String[][] labelsAndValues) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Group group = new Group(this, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(columns, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttons = new Button[labelsAndValues.length];
		for (int i = 0; i < labelsAndValues.length; i++) {
			buttons[i] = new Button(group, SWT.RADIO);
			buttons[i].setText(labelsAndValues[i][0]);
			// The value is kept as the button's data; selection by value compares against it.
			buttons[i].setData(labelsAndValues[i][1]);
		}
	}

	/** Notified when a button is selected. */
	public void addSelectionListener(SelectionListener listener) {
		for (Button next : buttons) {
			next.addSelectionListener(listener);
		}
	}

	/** Selects the button with the value; an unknown value leaves none selected. */
	public void setSelectValue(String value) {
		for (Button next : buttons) {
			// Sets every button, because SWT does not deselect sibling radio buttons when one is
			// selected by the program. A null value matches none.
			next.setSelection(next.getData().equals(value));
		}
	}

	/** The value of the selected button, or null when none is selected. */
	public String getSelectedValue() {
		for (Button next : buttons) {
			if (next.getSelection()) {
				// The first selected button wins.
				return (String) next.getData();
			}
		}
		return null;
	}
}
