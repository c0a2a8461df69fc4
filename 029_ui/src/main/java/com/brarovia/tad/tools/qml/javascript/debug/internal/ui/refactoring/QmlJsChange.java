package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.osgi.util.NLS;

/**
 * A change of one launch configuration after a JS/QML script or its folder moved from oldname to
 * newname (workspace paths in the form of the configuration's "script" attribute).
 */
public abstract class QmlJsChange extends Change {

    /** List attribute of the include path: workspace paths of scripts and folders. */
    public static final String INCLUDE_PATH = "includepath"; //$NON-NLS-1$

    protected ILaunchConfiguration configuration;
    protected final String oldname;
    protected final String newname;

    protected QmlJsChange(ILaunchConfiguration configuration, String oldname, String newname) {
        this.configuration = configuration;
        this.oldname = oldname;
        this.newname = newname;
    }

    @Override
    public String getName() {
        return NLS.bind(Messages.update_attributes, configuration.getName());
    }

    @Override
    public void initializeValidationData(IProgressMonitor pm) {
        // nothing to remember: validity only needs the configuration to exist
    }

    @Override
    public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException {
        if (configuration.exists()) {
            return new RefactoringStatus();
        }
        return RefactoringStatus.createFatalErrorStatus(NLS.bind(Messages.config_no_longer_exists, configuration.getName()));
    }

    @Override
    public Object getModifiedElement() {
        return configuration;
    }

    /**
     * Points the include path entries that are the old path, or lie under it, at the new path.
     */
    protected void updateIncludeEntries(ILaunchConfigurationWorkingCopy wc) throws CoreException {
        // With the attribute absent there is nothing to update.
        List<String> entries = wc.getAttribute(INCLUDE_PATH, (List<String>) null);
        if (entries == null) {
            return;
        }
        List<String> updated = new ArrayList<String>();
        // The attribute is written back only if an entry moved, so unaffected configurations are
        // not modified. Entry order is kept.
        boolean changed = false;
        for (String entry : entries) {
            String moved = movedPath(entry);
            if (moved != null) {
                entry = moved;
                changed = true;
            }
            updated.add(entry);
        }
        if (changed) {
            wc.setAttribute(INCLUDE_PATH, updated);
        }
    }

    /**
     * @return the new path of a path that is the old path or lies under it, else null
     */
    protected String movedPath(String entry) {
        // Matches whole segments. /p/src is a prefix of /p/src/x/a.js but not of /p/src2/a.js.
        IPath oldpath = Path.fromOSString(oldname);
        IPath path = Path.fromOSString(entry);
        if (!oldpath.isPrefixOf(path)) {
            return null;
        }
        // With old /p/src and new /p/lib, /p/src/x/a.js becomes /p/lib/x/a.js. An entry equal to
        // the old path becomes the new path.
        return Path.fromOSString(newname).append(path.removeFirstSegments(oldpath.segmentCount())).toOSString();
    }

    /**
     * @return a new name for a configuration that is named after the old script, else null
     */
    protected String computeNewConfigurationName(ILaunchConfiguration config) {
        // The base name drops the folders and the extension, so /p/main.qml gives "main".
        String oldbase = Path.fromOSString(oldname).removeFileExtension().lastSegment();
        if (!config.getName().equals(oldbase)) {
            return null;
        }
        String newbase = Path.fromOSString(newname).removeFileExtension().lastSegment();
        // No rename is needed when only the folder or the extension changed.
        if (newbase.equals(oldbase)) {
            return null;
        }
        // The launch manager makes the name unique among existing configurations.
        return DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName(newbase);
    }
}
