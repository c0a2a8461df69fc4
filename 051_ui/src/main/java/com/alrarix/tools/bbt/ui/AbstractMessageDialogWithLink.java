package com.alrarix.tools.bbt.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * A message dialog with a link below the message; following the link runs
 * {@link #handleLink(SelectionEvent)} and closes the dialog.
 */
public abstract class AbstractMessageDialogWithLink extends MessageDialog {

	private final String linkText;

	/**
	 * @param kind the kind of message, such as {@link MessageDialog#ERROR}
	 * @param linkText the text of the link
	 */
	public AbstractMessageDialogWithLink(Shell parent, String title, String message, int kind, String linkText) {
		// The kind picks the icon. The only button is OK, and index 0 makes it the default.
		super(parent, title, null, message, kind, 0, IDialogConstants.OK_LABEL);
		this.linkText = linkText;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Link link = new Link(parent, SWT.NONE);
		// The whole text becomes one link, so linkText should not hold its own <a> tags.
		link.setText("<a>" + linkText + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
		link.addListener(SWT.Selection, event -> {
			// The link is handled before close, while the dialog's shell still exists.
			handleLink(new SelectionEvent(event));
			close();
		});
		return link;
	}

	/** Runs when the user follows the link. */
	protected abstract void handleLink(SelectionEvent event);
}
