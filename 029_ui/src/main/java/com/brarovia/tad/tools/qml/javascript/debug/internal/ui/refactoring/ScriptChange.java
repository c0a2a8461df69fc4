package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.ltk.core.refactoring.Change;

/**
 * Updates a launch configuration for a renamed JS/QML script.
 *
 */
public class ScriptChange extends QmlJsChange {
	
	/**
	 * @param configuration the configuration to update
	 * @param oldname the old JS/QML file name, or the old name of its folder
	 * @param newname the new JS/QML file name, or the new name of its folder
	 */
	public ScriptChange(ILaunchConfiguration configuration, String oldname, String newname) {
		super(configuration, oldname, newname);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ltk.core.refactoring.Change#perform(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
		String oldscript = wc.getAttribute("script", (String)null); //$NON-NLS-1$
		// A configuration without a script attribute keeps it unset; a script that is the old
		// path or lies under it (in a renamed folder) moves with it.
		String newscript = oldscript == null ? null : movedPath(oldscript);
		if(newscript != null) {
			wc.setAttribute("script", newscript); //$NON-NLS-1$
		}
		updateIncludeEntries(wc);
		// Only a renamed script renames its configuration, not a renamed folder.
		String nname = oldname.equals(oldscript) ? computeNewConfigurationName(configuration) : null;
		if(nname != null) {
			wc.rename(nname);
		}
		Refactoring.mapResources(wc);
		Change undo = null;
		// A configuration is saved only if something changed; otherwise null is returned and there
		// is nothing to undo.
		if(wc.isDirty()) {
		    // The saved, possibly renamed configuration replaces the field, so the undo change,
		    // with old and new names swapped, targets that configuration.
		    this.configuration = wc.doSave();
			undo =  new ScriptChange(configuration, newname, oldname);
		}
		return undo;
	}
}
