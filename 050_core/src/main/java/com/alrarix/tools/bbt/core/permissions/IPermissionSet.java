package com.alrarix.tools.bbt.core.permissions;

import java.beans.PropertyChangeListener;

/**
 * The permissions an SDK defines, and which of them an application includes. A change of the
 * included permissions is told to the listeners of {@link #PROPERTY_INCLUDED_PERMISSIONS} with the
 * old and new sets.
 */
public interface IPermissionSet {

	/**
	 * Listeners register under this name to hear of changes to the included permissions.
	 */
	String PROPERTY_INCLUDED_PERMISSIONS = "includedPermissions"; //$NON-NLS-1$

	/** The permission with the ID, or <code>null</code>. */
	IPermission getPermission(String id);

	/** Includes a permission of this set; others are ignored. */
	void include(IPermission permission);

	/** A copy with the same permissions and included ones, and no listeners. */
	IPermissionSet fork();

	/**
	 * A forked set starts with no listeners, so they must be added again to each copy.
	 */
	void addPropertyChangeListener(String property, PropertyChangeListener listener);
}
