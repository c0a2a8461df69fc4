/*
 * Takes part in deleting workspace resources by building a change that removes the assets
 * referencing them from descriptor files. initialize starts the list and addElement appends to it,
 * so one shared instance collects every deleted element. checkConditions rejects an empty list or
 * any element that could not be adapted. createChange then asks one builder for the descriptors
 * referencing each resource and queues an asset deletion in each descriptor that is not itself
 * being deleted.
 */
package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.alrarix.tools.utils.Adaptables;
import com.alrarix.tools.utils.collect.Iterables2;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;
import org.eclipse.ltk.core.refactoring.participants.ISharableParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringArguments;

/**
 * Deletes all references of a deleted asset.
 */
public class AssetDeleteParticipant extends DeleteParticipant implements ISharableParticipant {

	/**
	 * Holds the adapted resources in the order they arrive; an element that does not adapt to
	 * IResource ends up here as null.
	 */
	private List<IResource> resources;

	@Override
	@SuppressWarnings("restriction")
	protected boolean initialize(Object element) {
		// The list starts with the first element, and addElement depends on it having been created
		// here.
		resources = Lists.newArrayList(Adaptables.adapt(element, IResource.class));
		return true;
	}

	public void addElement(Object element, RefactoringArguments arguments) {
		resources.add(Adaptables.adapt(element, IResource.class));
	}

	@Override
	public String getName() {
		return Messages.AssetDeleteParticipant_name;
	}

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
		// A null entry means adaptation failed for some element, so the whole participation is
		// refused.
		return resources.isEmpty() || Iterables2.exists(resources, Predicates.isNull()) 
				? RefactoringStatus.createErrorStatus(Messages.AssetDeleteParticipant_noResource)
				: new RefactoringStatus();
	}

	@Override
	@SuppressWarnings("restriction")
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		Change result = null;
		AssetRefactoringBuilder builder = AssetRefactoringBuilder.createDeleteRefactoring();
		for (IResource resource : resources) {
			builder.refactor(resource);
			// The file-system location is the old source path handed to deleteAsset.
			IPath oldSourcePath = resource.getLocation();
			for (IFile descriptor : builder.findReferencingBARDescriptors()) {
				// Descriptors that are removed by this same refactoring are skipped, since there
				// is no point editing them.
				if (!isDeleted(descriptor)) {
					builder.deleteAsset(descriptor, oldSourcePath);
				}
			}
		}
		result = builder.build();
		return result;
	}

	/**
	 * True if any deleted resource contains the given resource, which covers a descriptor inside a
	 * deleted folder.
	 */
	private boolean isDeleted(final IResource resource) {
		return Iterables2.exists(resources, new Predicate<IResource>() {
			public boolean apply(IResource res) {
				return res.contains(resource);
			}
		});
	}
}
