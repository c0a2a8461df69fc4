/*
 * Takes part in renaming a JS/QML script file by computing the file's new full path and passing
 * the file and that path to Refactoring.createChangesForScriptRename. initialize keeps the renamed
 * element as the script, and createChange reads the stored script. checkConditions always reports
 * an empty status that never stops the rename.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * Updates JS/QML scripts, include paths and configurations with a script file rename.
 *
 */
public class ScriptRenameParticipant extends RenameParticipant {

    private IFile script = null;
    
    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.RenameParticipant#initialize(java.lang.Object)
     */
    @Override
    protected boolean initialize(Object element) {
        // Any element that is not an IFile throws ClassCastException here.
        this.script = (IFile)element;
        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.RenameParticipant#getName()
     */
    @Override
    public String getName() {
        // The label shown for this participant is shared with the folder participants.
        return Messages.qmljs_lc_participant;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.RenameParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
     */
    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        return new RefactoringStatus();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.RenameParticipant#createChange(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // compute new path
        IPath newpath = this.script.getFullPath().makeAbsolute();
        // Keeps the parent folder and replaces the file name: '/proj/ui/main.qml' renamed to
        // 'app.qml' becomes '/proj/ui/app.qml', handed on with OS-specific separators.
        newpath = newpath.removeLastSegments(1).append(this.getArguments().getNewName());
        return Refactoring.createChangesForScriptRename(script, newpath.toOSString());
    }

}
