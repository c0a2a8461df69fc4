/*
 * Edits one asset's source path in a BAR descriptor, finding the asset again by its EMF URI at
 * validation time; perform writes to the asset found by isValid, so isValid must run first, and it
 * returns a change that swaps the two paths back.
 */
package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.bbt.appdescriptor.Asset;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.osgi.util.NLS;

public class AssetSourcePathChange extends AbstractAppDescriptorChange {
	
	private final URI assetURI;
	/**
	 * oldSourcePath is used for the label, for the not-found message and as the value the undo
	 * change restores.
	 */
	private final String oldSourcePath, newSourcePath;
	private Asset resolvedAsset;
	
	public AssetSourcePathChange(
		URI assetURI,
		String oldSourcePath,
		String newSourcePath )
	{
		this.assetURI = assetURI;
		this.oldSourcePath = oldSourcePath;
		this.newSourcePath = newSourcePath;
	}
	
	@Override
	public String getName() {
		return 
			NLS.bind(
				Messages.AssetSourcePathChange_label,
				oldSourcePath,
				newSourcePath );
	}

	@Override
	public void initializeValidationData(IProgressMonitor pm) {
		// nothing to initialize
	}

	@Override
	public RefactoringStatus isValid(IProgressMonitor pm) 
		throws CoreException, OperationCanceledException 
	{
		resolvedAsset = resolveElement(
			assetURI, 
			Asset.class );	
		return 
			resolvedAsset == null ? 
				RefactoringStatus.createErrorStatus( NLS.bind( Messages.AssetChange_notFound, oldSourcePath ) ) :
				new RefactoringStatus();
	}
	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		resolvedAsset.setSourcePath( newSourcePath );
		// The undo keeps the same URI with the paths swapped, so undoing sets the source path back
		// to oldSourcePath.
		return new AssetSourcePathChange( 
			assetURI, 
			newSourcePath, 
			oldSourcePath );
	}
}
