/*
 * Removes one asset from its container in the app-descriptor model and returns the change that
 * undoes it. isValid resolves the stored URI through resolveElement and keeps the result in
 * resolvedAsset, which perform then uses, so isValid has to run first and succeed. perform reads
 * the container, its name, its URI and the asset's position before removing anything, so the
 * returned AssetCreateChange can put a copy back in the same place.
 */
package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Deletes the given asset.
 */
@SuppressWarnings("restriction")
public class AssetDeleteChange extends AbstractAppDescriptorChange {

	private final URI assetURI;
	private final String oldSourcePath;
	private Asset resolvedAsset;

	/**
	 * Create the asset deletion change.
	 * 
	 * @param assetURI URI of the asset to delete
	 * @param oldSourcePath Source path of the asset
	 */
	public AssetDeleteChange(URI assetURI, String oldSourcePath) {
		this.assetURI = assetURI;
		this.oldSourcePath = oldSourcePath;
	}

	@Override
	public String getName() {
		return NLS.bind(Messages.AssetDeleteChange_label, oldSourcePath);
	}

	@Override
	public void initializeValidationData(IProgressMonitor pm) {
	}

	@Override
	public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		this.resolvedAsset = resolveElement(assetURI, Asset.class);
		return resolvedAsset == null 
				? RefactoringStatus.createErrorStatus(NLS.bind(Messages.AssetChange_notFound, oldSourcePath)) 
				: new RefactoringStatus();
	}

	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		Container container = resolvedAsset.getContainer();
		// Any container that is not a Configuration is named "root" in the undo change's messages.
		String containerName = container instanceof Configuration ? ((Configuration) container).getName() : "root"; //$NON-NLS-1$
		URI containerURI = EcoreUtil.getURI(container);
		// The index is read before removal so undo restores the order: an asset at index 2 of 4 is
		// re-added at index 2.
		int index = container.getAssets().indexOf(resolvedAsset);

		/* Delete the asset */
		container.getAssets().remove(index);

		// The undo change gets a copy made by EcoreUtil.copy rather than the removed instance
		// itself.
		return new AssetCreateChange(containerURI, containerName, index, (Asset) EcoreUtil.copy(resolvedAsset));
	}
}
