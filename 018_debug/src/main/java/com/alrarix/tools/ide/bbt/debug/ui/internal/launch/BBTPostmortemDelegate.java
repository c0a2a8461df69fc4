/*
 * Launches a postmortem debug session from a core file. The configuration is first saved with the
 * debugger start mode forced to core. If it has no core file path, the user is asked for a file on
 * the UI thread. The configuration is then relaunched with that path, and this launch is
 * cancelled. Once a path is present, the inherited core-file launch does the rest, using the
 * working copy.
 */
package com.alrarix.tools.ide.bbt.debug.ui.internal.launch;

import com.alrarix.tools.utils.ui.dialogs.FileSelectionAdvancedDialog;

import java.io.File;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.core.ICDebugConfiguration;
import org.eclipse.cdt.launch.internal.CoreFileLaunchDelegate;
import org.eclipse.cdt.launch.internal.ui.LaunchMessages;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class BBTPostmortemDelegate extends CoreFileLaunchDelegate {
	
	public void launch(ILaunchConfiguration config, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// Changes are made on a working copy so the forced mode and the temporary core path can be
		// set without editing the caller's configuration object.
		ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
		
		// override the debug mode that was selected
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_CORE);
		// Only the forced start mode is persisted here; the core path set further down is never
		// saved, so the stored configuration keeps no core file and each later launch without one
		// prompts again.
		wc.doSave();
		
		// A null default means a missing attribute and an all-blank value both lead into the
		// prompt branch below.
		String coreFileName = wc.getAttribute(
				ICDTLaunchConfigurationConstants.ATTR_COREFILE_PATH,
				(String)null);

		// No core file configured yet: ask for one, relaunch with it and cancel this launch
		if (coreFileName == null || coreFileName.trim().length() == 0) {

			ICDebugConfiguration debugConfig = this.getDebugConfig(config);
			ICProject cproject = CDebugUtils.getCProject(config);
			// The prompt gets the project and debugger configuration, but the path comes only from
			// the selection dialog.
			IPath corefile = promptForCoreFilePath((IProject)cproject.getResource(), debugConfig);
			if ( corefile == null ) {
				// Canceled by user
				this.cancel(LaunchMessages.CoreFileLaunchDelegate_No_Corefile_selected, 108);
			}
			
			// The chosen path is checked on the local file system, so it must be readable where
			// the IDE runs.
			File file = new File(corefile.toString());
			
			if ( !file.exists() || !file.canRead() ) {
				this.abort( LaunchMessages.CoreFileLaunchDelegate_Corefile_not_readable, null, 108 );
			}
			
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_COREFILE_PATH, corefile.toString());
			// The nested launch runs with the working copy, which now carries the chosen path, so
			// it skips this branch and reaches the superclass launch; it is given 9 ticks of the
			// caller's progress monitor.
			wc.launch(mode, new SubProgressMonitor(monitor,9));
			
			/*
			 * clear the core file path again in the working copy
			 */
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_COREFILE_PATH, (String)null);
			// An empty message with code -1 ends the outer launch, since the nested launch above
			// already started the real session.
			this.cancel("", -1); //$NON-NLS-1$
		}
		
		// continue launching the core file
		super.launch(wc, mode, launch, monitor);
	}

	
    /**
     * Prompt the user for the core file path.
     */
    protected IPath promptForCoreFilePath( IProject project, ICDebugConfiguration debugConfig ) throws CoreException {

    	// The dialog has no parent shell and is only opened, not built, inside the runnable below.
    	FileSelectionAdvancedDialog fileSelectionAdvancedDialog = new FileSelectionAdvancedDialog( null );
    	
    	// A one-element array lets the anonymous runnable report the result back, since it cannot
    	// assign a local variable of the enclosing method.
    	final boolean[] confirm = new boolean[1];
    	// syncExec runs the modal dialog on the display thread and blocks the launching thread
    	// until the user closes it.
    	Display.getDefault().syncExec( new Runnable() {
    		public void run() {
        		confirm[0] = fileSelectionAdvancedDialog.open() == Window.OK;
    		}
    	});

    	
    	// Any close other than OK, such as Cancel or the window close box, returns null, which the
    	// launch treats as no core file selected.
    	if ( confirm[0] )
    		return fileSelectionAdvancedDialog.getPath();
    	else
    		return null;
    }
}
