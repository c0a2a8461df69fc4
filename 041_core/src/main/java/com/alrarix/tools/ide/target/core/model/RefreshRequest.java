package com.alrarix.tools.ide.target.core.model;

/**
 * The part of a refresh for some keys of one element. A provider's listener calls tell the
 * element which keys failed and tell the update site that built the refresh.
 */
final class RefreshRequest implements IRefreshRequest {

	final TargetDataElement element;
	final DataKey[] keys;
	final TargetRefreshRequest target;

	RefreshRequest(TargetDataElement element, DataKey[] keys, TargetRefreshRequest target) {
		this.element = element;
		this.keys = keys;
		this.target = target;
	}

	public ITargetDataElement getElement() {
		return element;
	}

	public DataKey[] getKeys() {
		// A copy, so a provider can't alter the keys the element is told about.
		return keys.clone();
	}

	public IRefreshIndex getRefreshIndex() {
		return target.getRefreshIndex();
	}

	void succeeded() {
		element.refreshed(keys, null);
		if (target.site != null) {
			target.site.refreshed(this);
		}
	}

	void failed(String reason) {
		// A null reason would clear the failure, so an empty one still marks the keys failed.
		element.refreshed(keys, reason == null ? "" : reason); //$NON-NLS-1$
		if (target.site != null) {
			target.site.refreshFailed(this, reason);
		}
	}
}
