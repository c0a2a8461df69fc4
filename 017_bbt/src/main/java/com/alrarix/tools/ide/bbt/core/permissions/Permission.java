package com.alrarix.tools.ide.bbt.core.permissions;

import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.core.permissions.BasicPermission;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.utils.StringUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Represents a permission defined by BlackBerry Tablet OS
 * 
 */
public class Permission extends BasicPermission {
	private String name, description;

	/**
	 * Construct a new permission instance.
	 */
	public Permission(IPermission.Kind kind, IBlackBerryTabletSDKDescriptor sdk, String id, String description,
			String name) {
		super(kind, sdk, id);
		this.name = name;
		this.description = description;
	}

	/**
	 * Helper method to construct a new instance
	 * 
	 * @return {@link Builder}
	 */
	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Fluent builder for a {@link Permission} instance
	 * 
	 */
	public static class Builder {
		private String id, name, description;
		private IPermission.Kind kind;
		private IBlackBerryTabletSDKDescriptor sdk;

		protected Builder() {
		}

		/**
		 * Set the permission ID. Value must begin with {@code _sys} in order for
		 * the {@link IPermission#getKind() kind} to be set properly. If the
		 * kind value needs to be explicitly set use
		 * {@link #build(IPermission.Kind, IBlackBerryTabletSDKDescriptor)}
		 * method.
		 */
		public Builder addId(String id) {
			// Blank values are ignored, so an earlier non-blank value is kept.
			if (!StringUtil.isBlank(id)) {
				this.id = id;
			}
			return this;
		}

		/**
		 * Set the name, which is a short description
		 */
		public Builder addName(String name) {
			if (!StringUtil.isBlank(name)) {
				this.name = name;
			}
			return this;
		}

		/**
		 * Add a detailed description of the permission. See
		 * {@link IPermission#getDescription()}
		 */
		public Builder addDescription(String description) {
			if (!StringUtil.isBlank(description)) {
				this.description = description;
			}
			return this;
		}

		/**
		 * @return Status OK, if {@link Permission} can be created, otherwise an
		 *         error status.
		 */
		public IStatus validate() {
			// Checks run in order and each failure replaces the last, so only the last failing
			// field (description, then name, then ID) is reported.
			IStatus result = Status.OK_STATUS;
			if (StringUtil.isBlank(id)) {
				result = BBTCorePlugin.status(IStatus.ERROR, "Permission requires an ID value", null);
			}

			if (StringUtil.isBlank(name)) {
				result = BBTCorePlugin.status(IStatus.ERROR, NLS.bind("Permission \"{0}\" requires a name", id), null);
			}

			if (StringUtil.isBlank(description)) {
				result = BBTCorePlugin.status(IStatus.ERROR, NLS.bind("Permission \"{0}\" requires a description", id),
						null);
			}
			return result;
		}

		/**
		 * Construct a new instance of {@link Permission}, specifying the
		 * permission {@link IPermission.Kind}.
		 * 
		 * @return {@link Permission}
		 */
		public Permission build(IPermission.Kind kind, IBlackBerryTabletSDKDescriptor sdk) {
			// Builds even from a builder that fails validate, so the fields may still be null.
			return new Permission(kind, sdk, id, description, name);
		}

		/**
		 * Construct a new instance of {@link Permission}.
		 * 
		 * @return {@link Permission}
		 */
		public Permission build(IBlackBerryTabletSDKDescriptor sdk) {
			// IDs starting with "_sys" become SYSTEM, all others USER; id must be set, or this
			// throws NullPointerException, so call validate first.
			return new Permission(id.startsWith("_sys") ? IPermission.Kind.SYSTEM : IPermission.Kind.USER, sdk, id,
					description, name);
		}
	}

	/**
	 * Creates {@link Builder} instances.
	 */
	public static class BuilderFactory {
		protected BuilderFactory() {
		}

		/**
		 * @return {@link Builder}
		 */
		public Builder createBuilder() {
			return new Builder();
		}
	}
}
