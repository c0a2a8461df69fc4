package com.alrarix.tools.bbt.core.permissions;

/**
 * A permission that an application asks the device for, as an SDK defines it.
 */
public interface IPermission {

	/** System permissions are granted by the platform; user permissions are granted by the user. */
	enum Kind {
		/**
		 * Who grants a permission follows from its kind, which is one of these two only.
		 */
		USER, SYSTEM
	}

	/** The ID the app descriptor names the permission by (its action). */
	String getID();

	/** A short display name. */
	String getName();

	String getDescription();

	Kind getKind();
}
