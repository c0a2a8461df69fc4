package com.alrarix.tools.bbt.internal.core.permissions;

import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A permission set over a fixed list of permissions; the included ones keep the list's order.
 */
public class BasicPermissionSet implements IPermissionSet {

	private final IBlackBerryTabletSDKDescriptor sdk;
	private final List<IPermission> permissions;
	private final Set<IPermission> included = new LinkedHashSet<IPermission>();
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	public BasicPermissionSet(IBlackBerryTabletSDKDescriptor sdk, List<IPermission> permissions) {
		this.sdk = sdk;
		// The list is copied, so later changes to the caller's list do not reach the set.
		this.permissions = Collections.unmodifiableList(new ArrayList<IPermission>(permissions));
	}

	@Override
	public IPermission getPermission(String id) {
		for (IPermission next : permissions) {
			if (next.getID().equals(id)) {
				return next;
			}
		}
		return null;
	}

	private Set<IPermission> getIncludedPermissions() {
		// It is a snapshot, so the old and new values sent to listeners do not change afterwards.
		return Collections.unmodifiableSet(new LinkedHashSet<IPermission>(included));
	}

	/** Includes a permission of this set, keeping the order of the set; others are ignored. */
	@Override
	public void include(IPermission permission) {
		// A permission that is unknown or already included changes nothing and fires no event.
		if (!permissions.contains(permission) || included.contains(permission)) {
			return;
		}
		Set<IPermission> old = getIncludedPermissions();
		// The set is rebuilt in list order, so the order of include calls does not matter.
		Set<IPermission> result = new LinkedHashSet<IPermission>();
		for (IPermission next : permissions) {
			if (next.equals(permission) || included.contains(next)) {
				result.add(next);
			}
		}
		included.clear();
		included.addAll(result);
		listeners.firePropertyChange(PROPERTY_INCLUDED_PERMISSIONS, old, getIncludedPermissions());
	}

	@Override
	public IPermissionSet fork() {
		BasicPermissionSet result = new BasicPermissionSet(sdk, permissions);
		// The fork copies the included permissions but not the listeners.
		result.included.addAll(included);
		return result;
	}

	@Override
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(property, listener);
	}
}
