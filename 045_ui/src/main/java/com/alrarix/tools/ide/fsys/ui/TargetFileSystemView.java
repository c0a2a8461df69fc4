package com.alrarix.tools.ide.fsys.ui;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.TargetRegistry;
import com.alrarix.tools.ide.target.core.model.ITargetEventListener;
import com.alrarix.tools.ide.target.core.model.TargetEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

/**
 * The file systems of the workspace's targets. Below a target stands the content of its filtered
 * content adapter when a provider offers one, else its folders; each other element shows its
 * children through its own view adapter. Expanding a target that was never connected connects it,
 * and the view is refreshed when a target changes.
 */
public class TargetFileSystemView extends ViewPart implements ITargetEventListener {

	private TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new Content());
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		// The input is the target registry; each refresh builds new target nodes from it.
		viewer.setInput(TargetCorePlugin.getDefault().getTargetRegistry());
		// Registered here and removed in dispose.
		TargetCorePlugin.getDefault().getTargetRegistry().addTargetListener(this);
		getSite().setSelectionProvider(viewer);
	}

	public void handleTargetEvents(TargetEvent[] events) {
		// The refresh runs later on the display's thread, by which time the view may be closed,
		// hence the check.
		viewer.getControl().getDisplay().asyncExec(() -> {
			if (!viewer.getControl().isDisposed()) {
				viewer.refresh();
			}
		});
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		TargetCorePlugin.getDefault().getTargetRegistry().removeTargetListener(this);
		super.dispose();
	}

	/** The targets, and below them what their adapters list. */
	static class Content implements ITreeContentProvider {

		public Object[] getElements(Object input) {
			List<FsysWTargetResource> targets = new ArrayList<>();
			for (ITargetConnection connection : ((TargetRegistry) input).getTargets()) {
				// New nodes on every call; equal to the old ones (same class, path "/" and project
				// name), so the viewer keeps each target's expansion. The project need not exist
				// for its handle to be made.
				targets.add(new FsysWTargetResource(ResourcesPlugin.getWorkspace().getRoot().getProject(connection.getName())));
			}
			return targets.toArray();
		}

		public Object[] getChildren(Object element) {
			if (element instanceof FsysWTargetResource) {
				FsysWTargetResource target = (FsysWTargetResource) element;
				// An unconnected target shows nothing for now; the target event that follows a
				// connection refreshes the view, and it is asked again.
				if (!connected(target)) {
					return new Object[0];
				}
				IFsysFilteredContentAdapter filtered = target.getAdapter(IFsysFilteredContentAdapter.class);
				if (filtered != null) {
					return filtered.getChildren(target);
				}
			}
			// Every other element, a target without a filtered adapter too, shows its children
			// through its own view adapter.
			IFsysViewAdapter adapter = Adapters.adapt(element, IFsysViewAdapter.class);
			return adapter == null ? new Object[0] : adapter.getChildren(element);
		}

		public Object getParent(Object element) {
			IFsysViewAdapter adapter = Adapters.adapt(element, IFsysViewAdapter.class);
			return adapter == null ? null : adapter.getParent(element);
		}

		public boolean hasChildren(Object element) {
			IFsysViewAdapter adapter = Adapters.adapt(element, IFsysViewAdapter.class);
			// A target always looks expandable, so expanding it can start its connection.
			return element instanceof FsysWTargetResource || adapter != null && adapter.hasChildren(element);
		}

		/** @return whether the target is connected; one never connected starts connecting */
		private static boolean connected(FsysWTargetResource target) {
			ITargetConnection connection = TargetCorePlugin.getDefault().getTargetRegistry()
					.getConnectionByName(target.getName());
			// An unknown target is never connected; a connected one needs nothing more.
			if (connection == null || connection.isConnected()) {
				return connection != null;
			}
			// Only a target that is not connected at all is told to connect; any other status is
			// left to finish. Either way the answer is false this time.
			if (connection.getConnectionStatus() == ITargetConnection.NOT_CONNECTED) {
				try {
					connection.getTargetConfiguration().getType().getDelegate().connect(connection, null, 0, false);
				} catch (CoreException e) {
					TargetCorePlugin.log(e.getStatus());
				}
			}
			return false;
		}
	}
}
