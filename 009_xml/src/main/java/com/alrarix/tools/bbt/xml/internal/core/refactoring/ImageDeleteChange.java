package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.ide.emf.util.EcoreUtil2;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Refactoring change responsible for removing a reference to an asset in a target. 
 * This is the counter-part of {@link ImageCreateChange} used to generate the rollbacks 
 * of such operations.
 */
public class ImageDeleteChange extends AbstractAppDescriptorChange {
	
	/** EMF URI of localized asset name reference to delete. */
	private final URI localizedUri;

	/** Path of the image being deleted. */
	private final String oldPath;

	/** Language of the image. <code>null</code> if image is not localized. */
	private final String language;

	/** Resolved localized asset reference based on {@link #localizedUri}. */
	private Localized resolvedLocalized;

	/**
	 * Simple constructor for the change.
	 * @param localizedUri EMF URI of the localized asset name object to remove the localized image from.
	 * @param oldPath Path of the image being deleted. Used in the change name and to restore it on undo.
	 * @param language Language of the asset being removed. Can be <code>null</code>.
	 */
	public ImageDeleteChange(final URI localizedUri, final String oldPath, final String language) {
		this.localizedUri = localizedUri;
		this.oldPath = oldPath;
		this.language = language;
	}

	@Override
	public String getName() {
		return NLS.bind(Messages.ImageDeleteChange_label, this.oldPath);
	}

	@Override
	public void initializeValidationData(final IProgressMonitor pm) {
		// No initialization required
	}

	@Override
	public RefactoringStatus isValid(final IProgressMonitor pm) throws CoreException, OperationCanceledException {
		this.resolvedLocalized = resolveElement(this.localizedUri, Localized.class);
		// An element that cannot be resolved gives an error status, and perform is not expected to
		// run in that case.
		return this.resolvedLocalized == null ? RefactoringStatus.createErrorStatus(NLS.bind(Messages.ImageDeleteChange_notFound, this.oldPath)) : new RefactoringStatus();
	}

	/**
	 * Removes the image path of a splash screen or icon from its target.
	 * 
	 * <p>The returned change is of the {@link ImageCreateChange} type, which 
	 * restores the path at the same position in case of rollback.</p> 
	 */
	public Change perform(final IProgressMonitor pm) throws CoreException {
		// Obtain change details
		final Container container = (Container) EcoreUtil2.getAncestorOfType(this.resolvedLocalized, AppDescriptorPackage.Literals.CONTAINER);
		// This cast assumes the element sits directly in an image list at the time perform runs.
		final ImageList imageList = (ImageList) this.resolvedLocalized.eContainer();
		// The index is -1 if the element is not in the list, which would make the undo's insertion
		// fail.
		final int imageIndex = imageList.getImages().indexOf(this.resolvedLocalized);
		final EClass owner = imageList.eClass();		
		// Remove path from model
		if(this.language == null) {
			// Only the value is cleared; the element stays in its list, which is why the undo
			// checks the containment before re-inserting.
			this.resolvedLocalized.setDefaultValue(null);
		} else {
			this.resolvedLocalized.getValues().remove(this.language);
		}
		return new ImageCreateChange(EcoreUtil.getURI(container), this.resolvedLocalized, owner, imageIndex, this.oldPath, this.language);
	}

}
