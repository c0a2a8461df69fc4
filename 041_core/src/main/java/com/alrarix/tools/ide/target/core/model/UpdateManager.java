package com.alrarix.tools.ide.target.core.model;

import com.alrarix.tools.ide.target.core.TargetRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Keeps the update sites and their controllers. A controller refreshes the models of the elements
 * that its site's viewer shows at the top; sites hear when targets are added or removed.
 */
public class UpdateManager implements ITargetEventListener {

	private final Map<IUpdateSite, IUpdateController> sites = new LinkedHashMap<>();

	public UpdateManager(TargetRegistry registry) {
		registry.addTargetListener(this);
	}

	public synchronized IUpdateController registerControllerSite(IUpdateSite site) {
		// There is one controller per site, so registering the same site again returns the first
		// controller. Each time the controller is called it builds its requests from the viewer's
		// current top elements.
		return sites.computeIfAbsent(site, s -> index -> buildRefreshRequests(s, index));
	}

	public synchronized void deregisterControllerSite(IUpdateSite site) {
		sites.remove(site);
	}

	private static ITargetRefreshRequest[] buildRefreshRequests(IUpdateSite site, IRefreshIndex index) {
		// This is a linked set, so a model shared by several top elements gets one request, and
		// models keep the viewer's order.
		Set<TargetModel> models = new LinkedHashSet<>();
		StructuredViewer viewer = site.getViewer();
		// With no viewer, or with a content provider that is not structured, the controller
		// returns an empty array.
		if (viewer != null && viewer.getContentProvider() instanceof IStructuredContentProvider) {
			IStructuredContentProvider content = (IStructuredContentProvider) viewer.getContentProvider();
			for (Object element : content.getElements(viewer.getInput())) {
				if (element instanceof ITargetElement && ((ITargetElement) element).getTargetModel() instanceof TargetModel) {
					models.add((TargetModel) ((ITargetElement) element).getTargetModel());
				}
			}
		}
		List<ITargetRefreshRequest> requests = new ArrayList<>();
		for (TargetModel model : models) {
			requests.add(model.createRefreshRequest(index, site));
		}
		return requests.toArray(new ITargetRefreshRequest[requests.size()]);
	}

	public void handleTargetEvents(TargetEvent[] events) {
		for (TargetEvent event : events) {
			// One added or removed target is enough to tell every site once for the whole batch.
			// CHANGED events alone tell no site.
			if (event.getType() != TargetEvent.CHANGED) {
				IUpdateSite[] list;
				synchronized (this) {
					// The sites are copied under the lock and told outside it. A site's callback
					// therefore neither holds the lock nor breaks the loop if it registers or
					// deregisters.
					list = sites.keySet().toArray(new IUpdateSite[0]);
				}
				for (IUpdateSite site : list) {
					site.updateParticpantChanged();
				}
				return;
			}
		}
	}
}
