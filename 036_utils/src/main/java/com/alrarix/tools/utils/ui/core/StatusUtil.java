package com.alrarix.tools.utils.ui.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Display;

/**
 * Showing statuses to the user.
 */
public final class StatusUtil {

	private StatusUtil() {
	}

	/** Shows the status in an error dialog and returns when the user closes it, from any thread. */
	public static void blockingDialog(final String title, final IStatus status) {
		final Display display = Display.getDefault();
		Runnable open = () -> ErrorDialog.openError(display.getActiveShell(), title, null, status);
		// On the UI thread the dialog opens directly. From any other thread, syncExec blocks the
		// caller until the dialog is closed.
		if (Display.getCurrent() == display) {
			open.run();
		} else {
			display.syncExec(open);
		}
	}

	/** The {@link IMessageProvider} message type for a status severity. */
	public static int toMessageProviderSeverity(int severity) {
		switch (severity) {
		case IStatus.ERROR:
			return IMessageProvider.ERROR;
		case IStatus.WARNING:
			return IMessageProvider.WARNING;
		case IStatus.INFO:
			return IMessageProvider.INFORMATION;
		// Statuses such as OK and CANCEL carry no message type.
		default:
			return IMessageProvider.NONE;
		}
	}
}
