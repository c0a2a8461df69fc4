/*
 * Takes part in moving a folder by turning the move into the same change that a folder rename
 * produces. initialize keeps the moved element as the folder, and checkConditions always reports
 * an empty, OK status. createChange builds the folder's new path from the destination chosen for
 * the move and passes the folder with that path to Refactoring.createChangesForFolderRename.
 */
package com.brarovia.tad.tools.qml.javascript.debug.internal.ui.refactoring;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

/**
 * Updates JS/QML scripts, include paths and configurations with a script folder rename according to its new location.
 *
 */
public class FolderMoveParticipant extends MoveParticipant {

    private IFolder folder = null;
    
    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.MoveParticipant#initialize(java.lang.Object)
     */
    @Override
    protected boolean initialize(Object element) {
        // Any element that is not an IFolder throws ClassCastException here; the stored folder is
        // what createChange reads.
        this.folder = (IFolder)element;
        return true;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.MoveParticipant#getName()
     */
    @Override
    public String getName() {
        return Messages.qmljs_lc_participant;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.MoveParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
     */
    @Override
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
        return new RefactoringStatus();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.participants.MoveParticipant#createChange(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // The destination is cast to a container. The new path is its full workspace path plus the
        // folder's unchanged name, so moving folder 'scripts' into '/proj/lib' gives
        // '/proj/lib/scripts', with OS-specific separators from toOSString.
        IContainer destination = (IContainer)this.getArguments().getDestination();
        // compute new path
        String newname = destination.getFullPath().append(folder.getName()).makeAbsolute().toOSString();
        return Refactoring.createChangesForFolderRename(this.folder, newname);
    }
}
