package com.alrarix.tools.utils.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Factory of plain SWT controls laid out in grids.
 */
public final class ControlFactory {

	/**
	 * No instances; only static factories.
	 */
	private ControlFactory() {
	}

	/** A composite filling its parent, with a margin-less grid of the given number of columns. */
	public static Composite createComposite(Composite parent, int columns) {
		Composite result = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		result.setLayout(layout);
		// FILL_BOTH only takes effect when the parent uses a GridLayout.
		result.setLayoutData(new GridData(GridData.FILL_BOTH));
		return result;
	}
}
