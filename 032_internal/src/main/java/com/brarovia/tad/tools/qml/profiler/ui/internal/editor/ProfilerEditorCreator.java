/*
 * Opens a profiler editor for a launch when the profiler core requests one. The work is posted
 * with asyncExec to the UI thread. There it builds a ProfilerEditorInput from the launch details
 * and opens the editor with the plug-in's editor ID in a workbench window.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import com.brarovia.tad.tools.qml.profiler.IProfilerEditorExtension;
import com.brarovia.tad.tools.qml.profiler.ProfilerDebugTraceConnector;
import com.brarovia.tad.tools.qml.profiler.ui.internal.ProfilerUIPlugin;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class ProfilerEditorCreator implements IProfilerEditorExtension {

    public void createEditor(final String projectName,
                             final String hostName,
                             final ProfilerDebugTraceConnector connector,
                             final int launchNo,
                             final boolean profile_from_start) {
        //run editor opening in ui thread.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    ProfilerEditorInput editor_input = new ProfilerEditorInput(projectName,
                                                                               hostName,
                                                                               connector,
                                                                               launchNo,
                                                                               profile_from_start);
                    // Falls back to the first workbench window if none is active when the
                    // runnable executes.
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    // If no window is active, the first open window is used; with no windows at
                    // all, the runnable returns without opening anything.
                    if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
                        window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
                    }
                    if (window == null) {
                        return;
                    }
                    // IDE.openEditor reuses an open editor whose input is equal, so a repeated
                    // request for the same project, host and launch number brings up the existing
                    // editor instead of a second one.
                    IDE.openEditor(
                            window.getActivePage(),
                            editor_input,
                            ProfilerUIPlugin.ID_EDITOR);
                } catch (PartInitException ex) {
                    // ProfilerUIPlugin.error logs the failure and throws a RuntimeException
                    // itself. Because this runs inside asyncExec, the exception surfaces on the UI
                    // thread, not in the caller of createEditor.
                    throw ProfilerUIPlugin.error(ex);
                }
            }
        });
    }
}
