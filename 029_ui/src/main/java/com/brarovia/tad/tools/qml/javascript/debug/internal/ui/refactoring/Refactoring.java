package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;

/**
 * Finds the launch configurations whose "script" attribute (the script's workspace path) a rename
 * or move affects, and makes their changes.
 */
public final class Refactoring {

    static final String SCRIPT = "script"; //$NON-NLS-1$

    private Refactoring() {
    }

    /**
     * @return the change of every configuration that runs the script, or null when none does
     */
    public static Change createChangesForScriptRename(IFile script, String newname) throws CoreException {
        // Compared as an exact string with the "script" attribute, so both must use this absolute
        // OS path form.
        String oldname = script.getFullPath().makeAbsolute().toOSString();
        List<Change> changes = new ArrayList<Change>();
        for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
            // A configuration without the attribute never matches.
            if (oldname.equals(config.getAttribute(SCRIPT, (String) null))) {
                changes.add(new ScriptChange(config, oldname, newname));
            }
        }
        return combine(changes);
    }

    /**
     * @return the change of every configuration that runs a script in the folder, or null
     */
    public static Change createChangesForFolderRename(IContainer folder, String newfoldername) throws CoreException {
        String oldfoldername = folder.getFullPath().makeAbsolute().toOSString();
        List<Change> changes = new ArrayList<Change>();
        for (ILaunchConfiguration config : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
            String script = config.getAttribute(SCRIPT, (String) null);
            // The separator keeps /p/src from matching /p/src2/a.js.
            if (script != null && script.startsWith(oldfoldername + File.separator)) {
                changes.add(new ScriptChange(config, oldfoldername, newfoldername));
            }
        }
        return combine(changes);
    }

    /**
     * Returns null for no changes, the change itself for one, and a composite for more.
     */
    private static Change combine(List<Change> changes) {
        if (changes.isEmpty()) {
            return null;
        }
        if (changes.size() == 1) {
            return changes.get(0);
        }
        return new CompositeChange(Messages.multi_updates, changes.toArray(new Change[changes.size()]));
    }

    /**
     * Maps the configuration to the script it runs, so that it follows the script's project.
     */
    public static void mapResources(ILaunchConfigurationWorkingCopy wc) throws CoreException {
        String script = wc.getAttribute(SCRIPT, (String) null);
        // getFile returns a handle, so the file need not exist. Without a script the mapping is
        // cleared.
        IResource resource = script == null ? null
            : ResourcesPlugin.getWorkspace().getRoot().getFile(Path.fromOSString(script));
        wc.setMappedResources(resource == null ? null : new IResource[] {resource});
    }
}
