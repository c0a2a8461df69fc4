/*
 * Takes part in renaming a folder by computing the folder's full path after the rename. It passes
 * the folder and that path to Refactoring.createChangesForFolderRename. initialize stores the
 * folder that createChange later reads, and checkConditions always returns an empty, OK status, so
 * this participant never blocks the rename.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * Updates JS/QML scripts, include paths and configurations with a script folder rename.
 *
 */
public class FolderRenameParticipant extends RenameParticipant {

    private IFolder folder = null;
    
    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.RenameParticipant#initialize(java.lang.Object)
     */
    @Override
    protected boolean initialize(Object element) {
        // Any element that is not an IFolder throws ClassCastException; the stored folder is what
        // createChange uses.
        this.folder = (IFolder)element;
        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.RenameParticipant#getName()
     */
    @Override
    public String getName() {
        // Uses the same participant label as the move and script rename participants.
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
        IPath newpath = this.folder.getFullPath().makeAbsolute();
        // Swaps only the last segment for the new name: '/proj/scripts' renamed to 'js' becomes
        // '/proj/js', which is then converted with OS separators.
        newpath = newpath.removeLastSegments(1).append(this.getArguments().getNewName());
        return Refactoring.createChangesForFolderRename(this.folder, newpath.toOSString());
    }

}
