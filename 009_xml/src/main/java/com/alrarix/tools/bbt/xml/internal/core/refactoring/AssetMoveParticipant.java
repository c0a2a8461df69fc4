/*
 * Takes part in moving or renaming workspace resources by building a change that rewrites asset
 * source paths in the descriptors that reference them. initialize and addElement store each moved
 * resource with its MoveArguments, so one shared instance covers every element. checkConditions
 * rejects an empty map or an element that could not be adapted. createChange registers each
 * resource with one builder and, where its arguments ask for reference updates and its destination
 * gives a path, queues a moveAsset from the old location to the new one in every referencing
 * descriptor.
 */
package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.alrarix.tools.utils.Adaptables;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.collect.Iterables2;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.ISharableParticipant;
import org.eclipse.ltk.core.refactoring.participants.MoveArguments;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringArguments;

/**
 * Updates all references of a moved or renamed asset. It maps the files to
 * their arguments which contain the move or rename paths.
 */
public class AssetMoveParticipant extends MoveParticipant implements ISharableParticipant {

	/**
	 * Keyed by resource: adding the same resource again keeps only the latest arguments, and the
	 * order in which entries are processed is unspecified.
	 */
	private Map<IResource, MoveArguments> resources;

	public AssetMoveParticipant() {
		resources = Maps.newHashMap();
	}

	@Override
	@SuppressWarnings("restriction")
	protected boolean initialize(Object element) {
		// getArguments supplies the move arguments that came with the first element.
		resources.put(Adaptables.adapt(element, IResource.class), getArguments());
		return true;
	}

	public void addElement(Object element, RefactoringArguments arguments) {
		// Every shared element is expected to come with MoveArguments; other argument types would
		// fail this cast.
		resources.put(Adaptables.adapt(element, IResource.class), (MoveArguments) arguments);
	}

	@Override
	public String getName() {
		return Messages.AssetMoveParticipant_name;
	}

	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context) throws OperationCanceledException {
		return resources.isEmpty() || Iterables2.exists(resources.keySet(), Predicates.isNull())
				? RefactoringStatus.createErrorStatus(Messages.AssetMoveParticipant_noResource) 
				: new RefactoringStatus();
	}

	@Override
	@SuppressWarnings("restriction")
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		AssetRefactoringBuilder builder = AssetRefactoringBuilder.createMoveRefactoring();
		for (Map.Entry<IResource, MoveArguments> entry : resources.entrySet()) {
			IResource resource = entry.getKey();
			MoveArguments args = entry.getValue();
			builder.refactor(resource);

			// Nothing is queued for a resource whose move was requested without updating
			// references.
			if (args.getUpdateReferences()) {
				// For example, moving logo.png into a folder located at /w/proj/assets gives
				// /w/proj/assets/logo.png.
				IPath newPath = getPath(args.getDestination(), resource);
				// A destination that is neither adaptable to a resource nor an IPath gives null,
				// and that resource is skipped.
				if (newPath != null) {
					IPath oldSourcePath = resource.getLocation();
					for (IFile descriptor : builder.findReferencingBARDescriptors()) {
						builder.moveAsset(descriptor, oldSourcePath, newPath);
					}
				}
			}
		}
		return builder.build();
	}

	/**
	 * Get the full path from a move destination object. The source path is appended as
	 * well. If the destination cannot be converted to {@link IPath}, {@code null} is
	 * returned.
	 * 
	 * @param moveDestination Move destination object
	 * @param resource Source resource
	 * @return {@link IPath}
	 */
	private IPath getPath(Object moveDestination, IResource resource) {
		IPath result = null;
		// A destination resource contributes its file-system location, so old and new paths are
		// both locations.
		IResource res = Adaptables.adapt(moveDestination, IResource.class);
		if (res != null) {
			result = res.getLocation();
		} else {
			// Only tried when adaptation fails; the destination object is used as a path as it is.
			IPath path = Reflector.tryCast(moveDestination, IPath.class);
			if (path != null) {
				result = path;
			}
		}

		// If getLocation gives null, nothing is appended and null is returned.
		if (result != null) {
			// The destination names the target container, so the moved resource's own name is
			// appended to it.
			result = result.append(resource.getName());
		}

		return result;
	}
}
