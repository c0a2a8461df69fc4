/*
 * A composite that edits a duration in seconds through three spinners for hours, minutes and
 * seconds. It re-fires each spinner's modify event as a Modify event from itself, so clients can
 * listen on one control.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui.launch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TypedListener;

public class TimeControl extends Composite {

	Spinner hour, minute, seconds;
	/**
	 * Rebuilds the spinner's event with this control as the widget, so listeners added through
	 * addModifyListener are notified.
	 */
	private ModifyListener fModifyListener = new ModifyListener() {
		
		public void modifyText(ModifyEvent e) {
			// propagate the modify event to the listeners of this control
			Event event = new Event();
			event.widget = TimeControl.this;
			event.display = e.display;
			event.data = e.data;
			event.time = e.time;
			notifyListeners(SWT.Modify, event);
		}
	};

	public TimeControl(Composite parent) {
		super(parent, SWT.NONE);
		// Six columns keep the three label and spinner pairs on one row.
		GridLayout layout = new GridLayout(6, false);
		setLayout(layout);
		Label label = new Label(this, SWT.NONE);
		label.setText("h:");
		label.setLayoutData(new GridData());

		hour = new Spinner(this, SWT.BORDER);
		hour.setLayoutData(new GridData());
		// Hours go up to 1000, so setTime clamps longer durations to that many hours, while
		// minutes and seconds stop at 59.
		hour.setMaximum(1000);
		hour.addModifyListener(fModifyListener);

		label = new Label(this, SWT.NONE);
		label.setText("m:");
		label.setLayoutData(new GridData());

		minute = new Spinner(this, SWT.BORDER);
		minute.setLayoutData(new GridData());
		minute.setMaximum(59);
		minute.addModifyListener(fModifyListener);

		label = new Label(this, SWT.NONE);
		label.setText("s:");
		label.setLayoutData(new GridData());
		seconds = new Spinner(this, SWT.BORDER);
		seconds.setLayoutData(new GridData());
		seconds.setMaximum(59);
		seconds.addModifyListener(fModifyListener);
	}

	public void addModifyListener(ModifyListener modifyListener) {
		checkWidget();
		if (modifyListener == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
		// Wrapped in a TypedListener so the untyped SWT.Modify events fired by this control reach
		// the ModifyListener.
		TypedListener typedListener = new TypedListener(modifyListener);
		addListener(SWT.Modify, typedListener);
	}
	
	public void removeModifyListener(ModifyListener modifyListener) {
		checkWidget();
		if (modifyListener == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
		removeListener(SWT.Modify, modifyListener);
	}
	
	/**
	 * Each label and spinner is given the same enabled state as the composite, so they all show
	 * it.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].setEnabled(enabled);
		}
	}

	/**
	 * For example, 1 h, 2 m and 3 s gives 3600 + 120 + 3 = 3723 seconds.
	 */
	public int getTime() {
		return hour.getSelection() * 60 * 60 + minute.getSelection() * 60 + seconds.getSelection();
	}

	/**
	 * Splits the seconds by repeated division: 3723 gives 3 seconds and leaves 62 minutes, which
	 * gives 2 minutes and 1 hour.
	 */
	public void setTime(int time) {
		seconds.setSelection(time % 60);
		time = time / 60;

		minute.setSelection(time % 60);
		time = time / 60;

		hour.setSelection(time);
	}
}
