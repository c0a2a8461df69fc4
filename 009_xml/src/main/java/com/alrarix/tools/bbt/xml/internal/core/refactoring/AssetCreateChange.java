package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.bbt.appdescriptor.Asset;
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
 * Adds an asset to a configuration. See {@link #perform(org.eclipse.core.runtime.IProgressMonitor)}
 * for details. 
 */
@SuppressWarnings("restriction")
public class AssetCreateChange extends AbstractAppDescriptorChange {

	private final URI containerURI;
	private final String containerName;
	private final int index;
	private final Asset asset;
	/**
	 * Filled by isValid(); perform() relies on it, so isValid() must succeed first.
	 */
	private Container resolvedContainer;

	/**
	 * Create an asset and add it to the given configuration resource.
	 * 
	 * @param containerURI URI of the asset container
	 * @param containerName Name of the asset container
	 * @param index Index into the asset container's asset list
	 * @param asset Asset to create
	 */
	public AssetCreateChange(URI containerURI, String containerName, int index, Asset asset) {
		this.containerURI = containerURI;
		this.containerName = containerName;
		this.index = index;
		this.asset = asset;
	}

	@Override
	public String getName() {
		return NLS.bind(Messages.AssetCreateChange_label, asset.getSourcePath());
	}

	@Override
	public void initializeValidationData(IProgressMonitor pm) {
	}

	@Override
	public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// Resolution happens at validation time, so a container removed since the change was
		// created is reported as an error instead of failing in perform().
		this.resolvedContainer = resolveElement(containerURI, Container.class);
		return resolvedContainer == null
				? RefactoringStatus.createErrorStatus(NLS.bind(Messages.AssetCreateChange_noConfig, containerName)) 
				: new RefactoringStatus();
	}

	@Override
	public Change perform(IProgressMonitor pm) throws CoreException {
		/* Create the asset */
		resolvedContainer.getAssets().add(index, asset);

		// The URI is taken after insertion, so it points at the asset's new place and the undo
		// change can find it.
		URI assetURI = EcoreUtil.getURI(asset);

		// The returned change is the undo: it deletes the asset just added.
		return new AssetDeleteChange(assetURI, asset.getSourcePath());
	}
}
