package com.alrarix.tools.ide.SystemProfiler.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows either its content, the child made after it, or a progress monitor in its place.
 */
public class StackedProgressComposite extends Composite {
	final StackLayout fLayout = new StackLayout();
	final ProgressMonitorPart fProgress;

	public StackedProgressComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(fLayout);
		// The monitor is the first child. The content is the child created after this constructor
		// returns.
		fProgress = new ProgressMonitorPart(this, null);
	}

	public void showProgressMonitor(boolean show) {
		Control top = fProgress;
		if (!show) {
			// The last child other than the monitor becomes the top. With no other child, the
			// monitor stays on top even when hiding.
			Control[] kids = getChildren();
			for (int i = 0; i < kids.length; i++) {
				if (kids[i] != fProgress)
					top = kids[i];
			}
		}
		fLayout.topControl = top;
		layout();
	}

	public IProgressMonitor getProgressMonitor() {
		return fProgress;
	}
}
