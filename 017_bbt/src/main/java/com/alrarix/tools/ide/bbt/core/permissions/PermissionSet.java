package com.alrarix.tools.ide.bbt.core.permissions;

import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.core.permissions.BasicPermissionSet;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List of {@link IPermission} instances sorted by the permission display name
 * (see {@link IPermission#getName()}).
 * 
 */
public class PermissionSet extends BasicPermissionSet {
	public PermissionSet(IBlackBerryTabletSDKDescriptor sdk, List<IPermission> permissions) {
		// The caller's list is sorted in place and then handed to the superclass.
		super(sdk, sort(permissions));
	}

	@Deprecated
	public PermissionSet(IBlackBerryTabletSDKDescriptor sdk) {
		this(sdk, initPermissions(sdk));
	}

	@Deprecated
	private static List<IPermission> initPermissions(IBlackBerryTabletSDKDescriptor sdk) {
		// Both prefixes are nine characters long, so this offset strips "permdesc_" from
		// description field names too.
		final int index = "permname_".length();

		List<IPermission> permissions = new ArrayList<IPermission>(12);

		// Every permission built here has kind USER, whatever its ID.
		for (Field field : Messages.class.getDeclaredFields()) {
			// only care about static fields
			if (!Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			// if the field is not the description, skip it
			if (!field.getName().startsWith("permdesc_")) {
				continue;
			}

			String id = field.getName().substring(index);
			String nameField = "permname_" + id;
			String description;
			String name;
			try {
				description = (String) field.get(null);
				// The name field is found by swapping the prefix; a missing permname_ field lands
				// in the catch block.
				name = (String) (field.getDeclaringClass().getDeclaredField(nameField).get(null));
			} catch (Exception e) {
				// we should never get here
				description = Messages.no_description;
				name = "";
				BBTCorePlugin.error("Messages field introspection failed.", e);
			}

			Permission perm = new Permission(IPermission.Kind.USER, sdk, id, description, name);
			permissions.add(perm);
		}

		return permissions;
	}

	/**
	 * Sorts the permissions using their display names.
	 * 
	 * @return the permission list instance passed in.
	 */
	private static List<IPermission> sort(List<IPermission> permissions) {
		Collections.sort(permissions, new Comparator<IPermission>() {
			@Override
			public int compare(IPermission o1, IPermission o2) {
				// Names are compared case-sensitively, and a null name throws
				// NullPointerException.
				return o1.getName().compareTo(o2.getName());
			}
		});
		return permissions;
	}
}
