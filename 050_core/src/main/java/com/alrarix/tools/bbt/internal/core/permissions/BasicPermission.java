package com.alrarix.tools.bbt.internal.core.permissions;

import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;

/**
 * Base of the permissions: the kind, the ID and the SDK that defines it. Two permissions are equal
 * when their kinds and IDs are.
 */
public abstract class BasicPermission implements IPermission {

	private final Kind kind;
	private final IBlackBerryTabletSDKDescriptor sdk;
	private final String id;

	protected BasicPermission(Kind kind, IBlackBerryTabletSDKDescriptor sdk, String id) {
		this.kind = kind;
		this.sdk = sdk;
		this.id = id;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	public IBlackBerryTabletSDKDescriptor getSDK() {
		return sdk;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IPermission)) {
			return false;
		}
		IPermission other = (IPermission) obj;
		// Any IPermission of the same kind and ID is equal, whatever its SDK or class.
		return kind == other.getKind() && (id == null ? other.getID() == null : id.equals(other.getID()));
	}

	@Override
	public int hashCode() {
		// Only the kind and the ID are hashed, matching equals.
		return 31 * kind.hashCode() + (id == null ? 0 : id.hashCode());
	}

	@Override
	public String toString() {
		return id;
	}
}
