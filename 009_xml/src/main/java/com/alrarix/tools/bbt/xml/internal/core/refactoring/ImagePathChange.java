package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.ide.emf.util.EcoreUtil2;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Refactoring change which modifies the path to an asset. This is used to undo a 
 * move or rename of an asset.
 */
public class ImagePathChange extends AbstractAppDescriptorChange {

	/** EMF URI of the localized image name object to modify the path of. */ 
	private final URI localizedUri;

	/** Old image path, for reference only and used in the naming of the change. */ 
	private final String oldPath;

	/** New image path, used to do the actual modification. */ 
	private final String newPath;

	/** Language of the image. <code>null</code> if image is not localized. */ 
	private final String language;

	/** Resolved localized asset reference based on {@link #localizedUri}. */
	private Localized resolvedLocalized;

	/** The path resolver. */
	private IPathResolver pathResolver;

	/**
	 * Simple constructor with setup of information about the change.
	 * @param localizedUri EMF URI of the localized image name object to modify the path of. 
	 * @param oldPath Old image path, used mostly in the undo/redo naming.
	 * @param newPath New path of the image.
	 * @param language Language of the change. <code>null</code> when image is not localized.
	 * @param pathResolver The path resolver.
	 */
	public ImagePathChange(URI localizedUri, final String oldPath, final String newPath, final String language, final IPathResolver pathResolver) {
		this.localizedUri = localizedUri;
		this.oldPath = oldPath;
		this.newPath = newPath;
		this.language = language;
		this.pathResolver = pathResolver;
	}

	@Override
	public String getName() {
		return NLS.bind(Messages.ImagePathChange_label, this.oldPath, this.newPath);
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
		return this.resolvedLocalized == null ? RefactoringStatus.createErrorStatus(NLS.bind(Messages.ImagePathChange_notFound, this.oldPath)) : new RefactoringStatus();
	}

	public Change perform(final IProgressMonitor pm) throws CoreException {
		// Obtain change details
		final Container container = (Container) EcoreUtil2.getAncestorOfType(this.resolvedLocalized, AppDescriptorPackage.Literals.CONTAINER);
		// The new path is made relative to the enclosing container before it is stored, so the
		// model keeps the form the resolver produces.
		final String relativePath = this.pathResolver.deresolve(container, this.newPath);
		// Modify the localized object's path
		if(this.language == null) {
			this.resolvedLocalized.setDefaultValue(relativePath);
		} else {
			this.resolvedLocalized.getValues().put(this.language, relativePath);
		}
		// Reverse operation is a path modification of same link
		return new ImagePathChange(this.localizedUri, relativePath, this.oldPath, this.language, this.pathResolver);
	}

}
