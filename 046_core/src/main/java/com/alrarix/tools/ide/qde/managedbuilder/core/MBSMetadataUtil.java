package com.alrarix.tools.ide.qde.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildProperty;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;

/**
 * Queries of managed-build metadata: the build variables (build properties and macros) of a
 * configuration and the derivation of build objects from the extension objects that define them.
 */
public final class MBSMetadataUtil {

	private MBSMetadataUtil() {
		super();
	}

	/**
	 * Queries a build variable of a configuration: the value of its build property of that id
	 * (e.g. "org.eclipse.cdt.build.core.buildArtefactType" gives the artefact type id), else the
	 * build macro of that name resolved in the configuration's context.
	 *
	 * @return the value, or <code>null</code> if the configuration has none
	 */
	public static String getBuildVariable(IConfiguration config, String name) {
		// A build property wins over a build macro of the same name.
		IBuildProperty property = config.getBuildProperties().getProperty(name);
		if (property != null) {
			// The id of the property's value is returned, not its display name.
			return property.getValue().getId();
		}

		try {
			// The empty string given for macros that do not exist makes an undefined variable and
			// an empty one both return null.
			String result = ManagedBuildManager.getBuildMacroProvider().resolveValue("${" + name + "}", "", null, //$NON-NLS-1$ //$NON-NLS-2$
					IBuildMacroProvider.CONTEXT_CONFIGURATION, config);
			return result.isEmpty() ? null : result;
		} catch (BuildMacroException e) {
			return null;
		}
	}

	/**
	 * Queries whether a build object is, or derives from, the build object with the given id.
	 */
	public static boolean isA(IBuildObject object, String id) {
		// Walks from the object up its chain of superclasses until one has the id or the chain
		// ends.
		for (IBuildObject next = object; next != null; next = superClass(next)) {
			if (id.equals(next.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A configuration's chain goes through its parent; any other type has no chain, so only its
	 * own id can match.
	 */
	private static IBuildObject superClass(IBuildObject object) {
		if (object instanceof IToolChain) {
			return ((IToolChain) object).getSuperClass();
		} else if (object instanceof ITool) {
			return ((ITool) object).getSuperClass();
		} else if (object instanceof IOption) {
			return ((IOption) object).getSuperClass();
		} else if (object instanceof IBuilder) {
			return ((IBuilder) object).getSuperClass();
		} else if (object instanceof IConfiguration) {
			return ((IConfiguration) object).getParent();
		}
		return null;
	}
}
