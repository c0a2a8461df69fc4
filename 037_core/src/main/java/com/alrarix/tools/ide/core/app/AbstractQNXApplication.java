package com.alrarix.tools.ide.core.app;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Base of the IDE's command-line applications: runs {@link #preStart()}, then
 * {@link #doStart(IApplicationContext)}, and turns its result into the process exit code. A
 * failing status result exits with {@link #EXIT_FAIL_NO_DIALOG}, which is marked so that the
 * launcher shows no error dialog, the application having printed its own message.
 */
public abstract class AbstractQNXApplication implements IApplication {

	/** The exit code of a failed run. */
	public static final Integer EXIT_FAIL_NO_DIALOG = Integer.valueOf(1);

	@Override
	public Object start(IApplicationContext context) throws Exception {
		preStart();
		// preStart runs before the launcher is told the application is running.
		context.applicationRunning();
		Object result = doStart(context);
		if (result instanceof IStatus) {
			// Only status results are converted; integers such as EXIT_RESTART pass through
			// unchanged.
			result = ((IStatus) result).isOK() ? EXIT_OK : EXIT_FAIL_NO_DIALOG;
		}
		if (EXIT_FAIL_NO_DIALOG.equals(result)) {
			// Also applies when doStart returns 1 itself. The empty exit data keeps the launcher
			// from showing a dialog.
			System.setProperty("eclipse.exitdata", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/** Prepares the workbench before the application runs; does nothing by default. */
	protected void preStart() {
	}

	/** Runs the application. */
	protected abstract Object doStart(IApplicationContext context) throws Exception;

	@Override
	public void stop() {
	}
}
