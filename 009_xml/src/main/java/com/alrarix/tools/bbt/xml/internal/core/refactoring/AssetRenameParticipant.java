/*
 * Takes part in resource renames and, when reference updating is requested, rewrites BAR
 * descriptor paths that point into the renamed resource: the element is adapted to a resource, a
 * null result fails condition checking, and createChange finds the referencing descriptors,
 * records rename edits for each and builds one composite change.
 */
package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.utils.Adaptables;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class AssetRenameParticipant extends RenameParticipant {

	private IResource resource;
	
	@Override
	protected boolean initialize(Object element) {
		resource = Adaptables.adapt( element, IResource.class );
		// Accepts every element even when adaptation yields null; checkConditions reports that
		// case as an error.
		return true;
	}

	@Override
	public String getName() {
		return Messages.AssetRenameParticipant_name;
	}

	@Override
	public RefactoringStatus checkConditions(
		IProgressMonitor pm, 
		CheckConditionsContext context )
		throws OperationCanceledException 
	{
		return 
			resource != null ? 
				new RefactoringStatus() :
				RefactoringStatus.createErrorStatus( Messages.AssetRenameParticipant_noResource );
	}

	@Override
	public Change createChange(
		IProgressMonitor pm )
		throws CoreException, OperationCanceledException 
	{
		Change result = null;
		
		if( getArguments().getUpdateReferences() )
		{
			String newName = getArguments().getNewName();
			// Taken before the rename runs, so it is the old location that renameAsset measures
			// asset paths against.
			IPath oldSourcePath = resource.getLocation();

			AssetRefactoringBuilder builder = 
				AssetRefactoringBuilder.createRenameRefactoring( resource, newName );
		
			Iterable<? extends IFile> barDescriptors = 
				builder.findReferencingBARDescriptors();
			
			for( IFile next : barDescriptors )
			{
				builder.renameAsset( next, oldSourcePath, newName );
			}
			
			// Null when no descriptor needed an edit; build also disposes the builder, releasing
			// the models it loaded.
			result = builder.build();
		}	
		return result;
	}
}
