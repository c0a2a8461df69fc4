package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.google.common.collect.Iterables;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;
import com.alrarix.tools.utils.Reflector;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Composite change class for App Descriptor changes. Wraps one or more 
 * {@link AbstractAppDescriptorChange} instances and handles model 
 * loading and resolution. The model is obtained and loaded during 
 * {@link #isValid(IProgressMonitor)}, handed to the children so they can 
 * resolve their elements, and released after {@link #perform(IProgressMonitor)} 
 * or on {@link #dispose()}.
 */
@SuppressWarnings("restriction")
public class CompositeAppDescriptorChange extends CompositeChange {

	/** BAR descriptor used to refer to the App Descriptor model. */
	private final IFile barDescriptor;

	/** Model reference to be initialized during {@link #isValid(IProgressMonitor)}. */
	private IAppDescriptorModelReference modelRef;	

	/**
	 * Creates an empty composite change.
	 * @param barDescriptor App Descriptor file to manipulate.
	 */
	public CompositeAppDescriptorChange(final IFile barDescriptor) {
		super(NLS.bind(Messages.CompositeAppDescriptorChange_label, barDescriptor.getFullPath()));
		this.barDescriptor = barDescriptor;
	}

	/** @see #CompositeAppDescriptorChange(IFile, Change[]) */
	public CompositeAppDescriptorChange(final IFile barDescriptor, final Iterable<? extends Change> children) {
		this(barDescriptor, Iterables.toArray(children, Change.class));
	}

	/**
	 * Internal constructor from a set of children. 
	 * @param barDescriptor App Descriptor file to manipulate.
	 * @param children Change children.
	 */
	private CompositeAppDescriptorChange(final IFile barDescriptor, final Change[] children) {
		super(NLS.bind(Messages.CompositeAppDescriptorChange_label, barDescriptor.getFullPath()), children);
		this.barDescriptor = barDescriptor;
	}

	@Override
	public void dispose() {
		try {
			// Releasing the model first and calling the superclass in finally means the children
			// are disposed even if releasing the reference throws.
			releaseModel();
		} finally {
			super.dispose();
		}
	}

	private void releaseModel() {
		// The null check makes releasing idempotent, so dispose after perform, or a second
		// dispose, does nothing once the reference has been cleared.
		if(modelRef != null) {
			modelRef.release();
			modelRef = null;
		}	
	}

	@Override
	public RefactoringStatus isValid(final IProgressMonitor pm) throws CoreException {
		Exception loadException = null;
		
		// Obtain model reference
		modelRef = IAppDescriptorModelManager.INSTANCE.getModel(this.barDescriptor);
		if(modelRef != null) {
			if(!modelRef.isLoaded()) {
				try {
					// A load failure is recorded rather than thrown, so the method can still
					// return a fatal status instead of an exception.
					modelRef.load(Collections.EMPTY_MAP);
				} catch(Exception e) {
					loadException = e;
				}
			}
			
			// Hand the resolved resource to the child modifications
			final AppDescriptorResource resolvedResource = (AppDescriptorResource) modelRef.get();
			// Children only receive a resource that loaded; otherwise they keep whatever they had
			// and the checks below report the failure.
			if(resolvedResource != null && resolvedResource.isLoaded()) {
				for(final Change child : getChildren()) {
					// Children that are not App Descriptor changes are left alone here, but they
					// are still validated by the superclass call.
					final AbstractAppDescriptorChange modelChild = Reflector.tryCast(child, AbstractAppDescriptorChange.class);
					if(modelChild != null) {
						modelChild.setResolvedResource(resolvedResource);
					}
				}
			}
		}
		RefactoringStatus result;
		// A load exception takes priority over the other checks, and its message, or the exception
		// class name when it has no message, is added as a second fatal entry.
		if(loadException != null) {
			// Report load error
			result = RefactoringStatus.createFatalErrorStatus(Messages.CompositeAppDescriptorChange_load);
			if(loadException.getLocalizedMessage() != null) {
				result.addFatalError(loadException.getLocalizedMessage());
			} else {
				result.addFatalError(loadException.getClass().getName());
			}
		} else if(modelRef == null || !modelRef.isLoaded() || modelRef.get() == null || ((AppDescriptorResource) modelRef.get()).getAppDescriptor() == null) {
			// Model was not found or did not load properly
			result = RefactoringStatus.createFatalErrorStatus(Messages.CompositeAppDescriptorChange_load);
		} else {
			// Initialization was successful, validate children
			result = super.isValid(pm);
		}
		return result;

	}

	/** Creates a complementary composite change. */
	@Override
	protected Change createUndoChange(final Change[] childUndos) {
		// The undo keeps the same descriptor file, so it goes through the same model loading and
		// save behaviour when it is performed.
		return new CompositeAppDescriptorChange(this.barDescriptor, childUndos);
	}

	@Override
	public Change perform(final IProgressMonitor pm) throws CoreException {
		// Only save when the model had no pending changes before this operation
		final boolean needsSave = !modelRef.isDirty();
		try {
			final Change result = super.perform(pm);
			// If the model already had unsaved edits, the refactored model is left unsaved along
			// with them instead of being written out here.
			if(needsSave) {
				try {
					this.modelRef.save();
				} catch(final IOException e) {
					throw BBTXMLCorePlugin.createCoreException("Failed to save refactored BAR descriptor.", e);
				}
			}
			return result;
		} finally {
			// The reference is released whether perform succeeds or fails, so a later dispose
			// finds it already cleared.
			releaseModel();
		}
	}

}
