// Stand-in for Eclipse CDT's LaunchUIPlugin: the shell launch dialogs open on, from any thread.
package org.eclipse.cdt.launch.internal.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class LaunchUIPlugin {

	/** @return the active workbench window's shell, else the first window's, or null */
	public static Shell getShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			window = windows.length > 0 ? windows[0] : null;
		}
		return window == null ? null : window.getShell();
	}
}
