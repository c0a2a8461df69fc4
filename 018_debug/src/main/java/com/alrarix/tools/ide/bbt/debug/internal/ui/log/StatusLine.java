/*
 * Two-part status bar laid out with a FormLayout: a free-text status label on the left and a
 * formatted total-events count on the right. Callers update each part through setStatus and
 * setEventCount.
 */
package com.alrarix.tools.ide.bbt.debug.internal.ui.log;

import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class StatusLine extends Composite {

	private static final NumberFormat EVENT_COUNT_FORMAT = NumberFormat.getNumberInstance();

	private Label status;

	private Label eventCount;

	public StatusLine(Composite parent, int style) {
		super(parent, style);
		FormLayout layout = new FormLayout();
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		setLayout(layout);
		
		// Status
		status = new Label(this, SWT.LEFT);
		FormData statusData = new FormData();
		statusData.left = new FormAttachment(0, 0);
		// The status text takes the left 70% of the width, and the event-count caption starts at
		// that same 70% mark.
		statusData.right = new FormAttachment(70, 0);
		status.setLayoutData(statusData);
		
		// Event Count
		Label eventCountLabel = new Label(this, SWT.RIGHT);
		eventCountLabel.setText("Total Events: ");
		FormData eventCountLabelData = new FormData();
		eventCountLabelData.left = new FormAttachment(70, 0);
		eventCountLabel.setLayoutData(eventCountLabelData);
		
		eventCount = new Label(this, SWT.NONE);
		eventCount.setText("0");
		FormData eventCountData = new FormData();
		eventCountData.right = new FormAttachment(100, 0);
		// The count is attached to the caption's right edge and stretches to the right border.
		eventCountData.left = new FormAttachment(eventCountLabel, 0);
		eventCount.setLayoutData(eventCountData);
	}
	
	public void setStatus(String text) {
		status.setText(text);
	}
	
	public void setEventCount(int count) {
		// Uses the default locale's number format, so grouping separators appear; for example,
		// 12345 becomes 12,345 in an English locale.
		eventCount.setText(EVENT_COUNT_FORMAT.format(count));
	}
}
