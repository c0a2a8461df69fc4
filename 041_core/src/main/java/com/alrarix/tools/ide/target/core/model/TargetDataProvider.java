package com.alrarix.tools.ide.target.core.model;

import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Gathers the data of some keys from a target into its model. Providers are registered on the
 * dataProviders extension point for a connection type; each model makes its own instances. A
 * provider tells each element request how it went through {@link #notifyListeners}.
 */
public abstract class TargetDataProvider {

	private TargetModel model;

	void setModel(TargetModel model) {
		this.model = model;
	}

	/**
	 * Gathers the keys of the element requests that this provider serves; the requests hold only
	 * such keys, in the order they were asked for.
	 */
	public abstract IStatus refresh(ITargetRefreshRequest targetRequest, IRefreshRequest[] refreshRequests,
			IProgressMonitor monitor);

	/** @return the keys this provider serves */
	public abstract DataKey[] getKeys();

	/** Lets go of what the provider holds; the model is going away. */
	public void dispose() {
	}

	protected ITargetConnection getTargetConnection() {
		// Valid only after the model has set itself through setModel.
		return model.getConnection();
	}

	protected ITargetConfiguration getTargetConfiguration() {
		return getTargetConnection().getTargetConfiguration();
	}

	/** @return where the element's data is written */
	protected ITargetDataInfo getElementInfo(ITargetDataElement element) {
		// Every element this model makes is a TargetDataElement, which is also its
		// ITargetDataInfo.
		return (ITargetDataInfo) element;
	}

	/** The request's keys were gathered. */
	protected void notifyListeners(IRefreshRequest request) {
		((RefreshRequest) request).succeeded();
	}

	/** The request's keys could not be gathered, for the reason given. */
	protected void notifyListeners(IRefreshRequest request, String reason) {
		((RefreshRequest) request).failed(reason);
	}

	/**
	 * @return the parent's current child of that type and id, renamed if its name changed, or a
	 *     new element; the new child list is then set as the parent's children key
	 */
	protected ITargetDataElement getChildElement(ITargetDataElement parent, int type, int id, String name) {
		TargetDataElement owner = (TargetDataElement) parent;
		// Under the model's lock, so two providers can't both make the same child.
		synchronized (owner.model) {
			TargetDataElement child = owner.findChild(type, id);
			if (child == null) {
				child = new TargetDataElement(owner.model, owner, type, id, name);
			} else {
				// An existing child keeps its data and identity across refreshes; only the name
				// follows the target.
				child.name = name;
			}
			return child;
		}
	}
}
