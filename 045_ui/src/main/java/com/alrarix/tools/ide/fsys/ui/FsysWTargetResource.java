package com.alrarix.tools.ide.fsys.ui;

import com.alrarix.tools.ide.utils.target.IQConnDescriptor;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The root folder of a target's file system, for a target of the workspace (its project). Its
 * filtered content adapter is the first that a provider on the filteredContentAdapters extension
 * point offers for it.
 */
public class FsysWTargetResource extends FsysWFolderResource {

	public static final String FILTERED_CONTENT_ADAPTERS_ID = "com.alrarix.tools.ide.fsys.ui.filteredContentAdapters"; //$NON-NLS-1$

	private final IProject target;

	public FsysWTargetResource(IProject target) {
		// The project name is both the root's name and the key by which the target's agent is
		// looked up.
		super(target.getName(), null);
		this.target = target;
	}

	/** @return the target's project */
	public IProject getTarget() {
		return target;
	}

	@Override
	protected IQConnDescriptor getQConnDescriptor() throws IOException {
		// Looked up again for every new connection.
		return findTarget(target.getName());
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The extension point is read on every call and each provider is created anew; the first
		// non-null adapter in registry order wins, and a provider that fails to load is logged and
		// skipped.
		if (adapter == IFsysFilteredContentAdapter.class) {
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor(FILTERED_CONTENT_ADAPTERS_ID)) {
				try {
					IFsysFilteredContentAdapter result = ((IFsysFilteredContentAdapter.Provider) element
							.createExecutableExtension("class")).getAdapter(this); //$NON-NLS-1$
					if (result != null) {
						return adapter.cast(result);
					}
				} catch (CoreException e) {
					Platform.getLog(FsysWTargetResource.class).log(e.getStatus());
				}
			}
			// With no provider offering one, the view falls back to the plain folder tree.
			return null;
		}
		return super.getAdapter(adapter);
	}
}
