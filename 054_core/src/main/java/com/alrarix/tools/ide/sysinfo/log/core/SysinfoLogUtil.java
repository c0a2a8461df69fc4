package com.alrarix.tools.ide.sysinfo.log.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns what a logging launch configuration keeps (names and key identifiers) into the target's
 * elements and data keys.
 */
public final class SysinfoLogUtil {

	/** The key identifier that stands for every key of a class, e.g. {@code system.*}. */
	private static final String ALL = ".*"; //$NON-NLS-1$

	private SysinfoLogUtil() {
	}

	/** @return the system of the workspace's target of that name, or null when there is none */
	public static ITargetDataElement toSystemElement(String targetName) {
		// A null name gives no system and does not reach the registry.
		if (targetName == null) {
			return null;
		}
		ITargetConnection connection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(targetName);
		return connection == null ? null : connection.getTargetModel().getSystem();
	}

	/** @return the system's current processes whose names are in the list */
	public static ITargetDataElement[] toProcessElements(ITargetDataElement system, List<?> processNames) {
		List<ITargetDataElement> result = new ArrayList<>();
		for (ITargetDataElement process : system.getChildren()) {
			// Matched by name, so every process with a listed name is taken.
			if (processNames.contains(process.getName())) {
				result.add(process);
			}
		}
		return result.toArray(new ITargetDataElement[result.size()]);
	}

	/**
	 * @param keyIds unique key identifiers ({@code class.id}), or {@code class.*} for all keys of a
	 *     class; null for none
	 * @return the model's registered keys that the identifiers name, in the model's order; unknown
	 *     identifiers name none
	 */
	public static DataKey[] toDataKey(ITargetModel model, List<?> keyIds) {
		// Insertion-ordered set: a key named both by its id and by its class's "class.*" appears
		// once, in model order.
		Set<DataKey> result = new LinkedHashSet<>();
		if (keyIds != null) {
			for (DataKey key : model.getRegisteredDataKeys()) {
				// With "system.*" in the list, every key whose class is "system" matches.
				if (keyIds.contains(key.getUniqueIdentifier()) || keyIds.contains(key.getKeyClass() + ALL)) {
					result.add(key);
				}
			}
		}
		return result.toArray(new DataKey[result.size()]);
	}
}
