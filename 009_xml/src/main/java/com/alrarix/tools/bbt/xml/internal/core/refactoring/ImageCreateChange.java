package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;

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
 * Refactoring change responsible for the restoration of a reference to an asset detached 
 * from its target. This is the counter-part of {@link ImageDeleteChange} used to 
 * generate the rollbacks of such operations.
 */
public class ImageCreateChange extends AbstractAppDescriptorChange {

	/** EMF URL of the container to re-attach assets to. */
	private final URI containerURI;

	/** Model object representing the image to be restored as a splashscreen/icon. */
	private final Localized localized;

	/** Owner of the list of images of {@link #localized}. */
	private final EClass owner;
	
	/** Index of {@link #localized} in the list of images.  */
	private final int index;

	/** Path of the image in its target. */
	private final String path;

	/** Language of the image. <code>null</code> if image is not localized. */
	private final String language;

	/** Resolved container based on {@link #containerURI}. */
	private Container resolvedContainer;

	/**
	 * Simple constructor which initializes the object.
	 * @param containerURI EMF URI of container of image.
	 * @param localized Model object representing the image to be restored as a splashscreen/icon.
	 * @param owner Owner of the list {@link #localized} is a part of. Either a {@link IconList} 
	 *   or {@link SplashScreenList}.
	 * @param index Index of object in the list {@link #localized} is a part of.
	 * @param path Path of the image in its target.
	 * @param language Language of the image. Can be <code>null</code>.
	 */
	public ImageCreateChange(final URI containerURI, final Localized localized, final EClass owner, 
			final int index, final String path, final String language) {
		this.containerURI = containerURI;
		this.localized = localized;
		this.owner = owner;
		this.index = index;
		this.path = path;
		this.language = language;
	}

	@Override
	public String getName() {
		return NLS.bind(Messages.ImageCreateChange_label, this.path);
	}

	@Override
	public void initializeValidationData(final IProgressMonitor pm) {
		// Nothing to do
	}

	@Override
	public RefactoringStatus isValid(final IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// A null container is not reported as an error here, so perform relies on the container
		// still being resolvable.
		this.resolvedContainer = resolveElement(this.containerURI, Container.class);
		return new RefactoringStatus();
	}

	/**
	 * Re-attaches an image to a target. 
	 * 
	 * <p>The operation returned for the rollback is the 
	 * {@link ImageDeleteChange} which replaces this operation 
	 * in the descriptor file in case of rollback.</p> 
	 */
	public Change perform(final IProgressMonitor pm) throws CoreException {
		// Re-attach the image path into the model
		if(this.language == null) {
			// The path is written back before the element is re-attached, so it holds its value
			// again whether or not it is still in a list.
			this.localized.setDefaultValue(this.path);
		} else {
			this.localized.getValues().put(this.language, this.path);
		}
		// The element is re-inserted only when it has left its image list; if it is still in one,
		// restoring the path is enough.
		if(!(this.localized.eContainer() instanceof ImageList)) {
			ImageList imageList;
			// Any owner other than the icon list class is treated as a splash screen list.
			if(this.owner == AppDescriptorPackage.Literals.ICON_LIST) {
				imageList = this.resolvedContainer.getIconList();
				// A missing list is created on the container so that the element has somewhere to
				// be re-inserted.
				if(imageList == null) {
					final IconList newIconList = AppDescriptorFactory.eINSTANCE.createIconList();
					this.resolvedContainer.setIconList(newIconList);
					imageList = newIconList;
				}								
			} else {
				imageList = this.resolvedContainer.getSplashScreenList();
				if(imageList == null) {
					final SplashScreenList newSplashScreenList = AppDescriptorFactory.eINSTANCE.createSplashScreenList();
					this.resolvedContainer.setSplashScreenList(newSplashScreenList);
					imageList = newSplashScreenList;
				}								
			}
			// The index is the position recorded when the image was deleted; add throws if the
			// list now holds fewer than index elements, for example index 3 in a two-element list.
			imageList.getImages().add(this.index, this.localized);
		}
		// The URI is taken after insertion, so the undo change points to the element at its
		// restored position.
		return new ImageDeleteChange(EcoreUtil.getURI(this.localized), this.path, this.language);
	}

}
