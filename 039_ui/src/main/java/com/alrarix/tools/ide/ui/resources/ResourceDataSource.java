package com.alrarix.tools.ide.ui.resources;

import com.alrarix.tools.utils.ui.jface.IDataSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The resources of one type that a container (the viewer's input, such as the workspace root)
 * holds, shown by their names.
 *
 * @param <T> the resource type
 */
public final class ResourceDataSource<T extends IResource> implements IDataSource<T> {

	private final Class<T> type;

	private ResourceDataSource(Class<T> type) {
		this.type = type;
	}

	public static <T extends IResource> ResourceDataSource<T> of(Class<T> type) {
		return new ResourceDataSource<T>(type);
	}

	@Override
	public Iterable<? extends T> getElements(Object input) {
		List<T> result = new ArrayList<T>();
		// Input that is not a container, a closed project or a missing folder gives an empty list.
		if (input instanceof IContainer && ((IContainer) input).isAccessible()) {
			try {
				// Only direct members are listed, not deeper descendants.
				for (IResource next : ((IContainer) input).members()) {
					if (type.isInstance(next)) {
						result.add(type.cast(next));
					}
				}
			} catch (CoreException e) {
				// an unreadable container shows nothing
			}
		}
		// Every call builds a new list, so callers may keep or change it.
		return result;
	}

	@Override
	public String getText(T element) {
		return element.getName();
	}
}
