package com.alrarix.tools.ide.target.qconn.core;

import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfiguration;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConfigurationWorkingCopy;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetDescriptor;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The target-agent connection type's plug-in. A target-agent target is a project with the nature
 * of a target factory (targetFactories extension point), whose configuration the factory makes.
 */
public class QConnCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.ide.target.qconn.core"; //$NON-NLS-1$

	/** The id of the target-agent connection type. */
	public static final String QCONN_TYPE_ID = "com.alrarix.tools.ide.target.qconn"; //$NON-NLS-1$

	public static final String TARGET_FACTORIES_ID = PLUGIN_ID + ".targetFactories"; //$NON-NLS-1$

	private static QConnCorePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start and cleared before super.stop, so getDefault is null outside the
		// started bundle.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static QConnCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Makes the project a target of the factory registered for the nature: gives it the nature and
	 * returns a working copy of its configuration, to be given its attributes and saved.
	 */
	public QconnTargetConfigurationWorkingCopy createQconnTarget(IProject project, String natureId) throws CoreException {
		// The factory is looked up first, so a nature without one fails before the project is
		// changed.
		IQconnTargetFactory factory = getFactory(natureId);
		if (factory == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "No target factory for the nature " + natureId)); //$NON-NLS-1$
		}
		IProjectDescription description = project.getDescription();
		if (!description.hasNature(natureId)) {
			// Appends the nature to the project's existing ones. A nature already there is not
			// added twice.
			String[] natures = Arrays.copyOf(description.getNatureIds(), description.getNatureIds().length + 1);
			natures[natures.length - 1] = natureId;
			description.setNatureIds(natures);
			project.setDescription(description, null);
		}
		QconnTargetDescriptor descriptor = factory.createDescriptor(project);
		// When no descriptor can be read, the exception is thrown but the nature stays added.
		if (descriptor == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot read the target " + project.getName())); //$NON-NLS-1$
		}
		// The working copy is named after the project.
		return new QconnTargetConfigurationWorkingCopy(descriptor, project.getName());
	}

	/** @return the configuration of the target the project holds, or null when it holds none */
	public QconnTargetConfiguration loadConfiguration(IProject project) throws CoreException {
		// The first factory whose nature the project has decides. Later factories are never tried,
		// even when this one yields no descriptor.
		for (IConfigurationElement element : factories()) {
			if (project.hasNature(element.getAttribute("nature"))) { //$NON-NLS-1$
				// Each call makes a new factory instance from the extension.
				IQconnTargetFactory factory = (IQconnTargetFactory) element.createExecutableExtension("class"); //$NON-NLS-1$
				QconnTargetDescriptor descriptor = factory.createDescriptor(project);
				return descriptor == null ? null : factory.createConfiguration(descriptor, project);
			}
		}
		return null;
	}

	private IQconnTargetFactory getFactory(String natureId) throws CoreException {
		for (IConfigurationElement element : factories()) {
			// A nature without a registered factory yields null, which createQconnTarget turns
			// into an error.
			if (natureId.equals(element.getAttribute("nature"))) { //$NON-NLS-1$
				return (IQconnTargetFactory) element.createExecutableExtension("class"); //$NON-NLS-1$
			}
		}
		return null;
	}

	private static IConfigurationElement[] factories() {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(TARGET_FACTORIES_ID);
	}
}
