/*
 * Replaces one asset's target path in a BAR descriptor, relocating the asset by its EMF URI during
 * isValid, which must run before perform since perform writes to the asset found there; the
 * returned undo change restores the target path the asset held just before this edit.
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

public class AssetTargetPathChange extends AbstractAppDescriptorChange {

	private final URI assetURI;
	/**
	 * oldSourcePath only labels the change and its not-found error; the asset is located by its
	 * URI alone.
	 */
	private final String oldSourcePath, newTargetPath;
	private Asset resolvedAsset;
	
	public AssetTargetPathChange( 
		URI assetURI,
		String oldSourcePath,
		String newTargetPath )
	{
		this.assetURI = assetURI;
		this.oldSourcePath = oldSourcePath;
		this.newTargetPath = newTargetPath;
	}
	
	@Override
	public String getName() {
		return 
			NLS.bind( 
				Messages.AssetTargetPathChange_label, 
				oldSourcePath, 
				newTargetPath );
	}

	@Override
	public void initializeValidationData(IProgressMonitor pm) {
		// nothing to initialize
	}

	@Override
	public RefactoringStatus isValid(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		resolvedAsset = resolveElement( assetURI, Asset.class );
		return 
			resolvedAsset == null ? 
				RefactoringStatus.createErrorStatus( NLS.bind( Messages.AssetChange_notFound, oldSourcePath ) ) :
				new RefactoringStatus();
	}

	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		// Both values are read from the model at perform time, so the undo restores the actual
		// prior target and labels itself with the current source path.
		String oldTargetPath = resolvedAsset.getTargetPath();
		String oldSourcePath = resolvedAsset.getSourcePath();
		
		resolvedAsset.setTargetPath( newTargetPath );
		
		return new AssetTargetPathChange( assetURI, oldSourcePath, oldTargetPath ); 
	}
}
