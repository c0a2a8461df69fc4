package com.alrarix.tools.ide.bbt.ui.datasources;

import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.utils.ui.jface.IDataSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/**
 * The names of the build configurations of the viewer's input, a project, in the project's order:
 * all of them, or those that build for one CPU variant, after a blank name when asked for one.
 */
public class BuildConfigurationDataSource implements IDataSource<String> {

	private TargetCPU.Variant cpuVariant;
	private boolean includeBlank;

	/** Keeps only the configurations that build for the variant; null keeps all. */
	public BuildConfigurationDataSource filter(TargetCPU.Variant cpuVariant) {
		this.cpuVariant = cpuVariant;
		return this;
	}

	/** Whether a blank name, standing for no configuration, comes first. */
	public BuildConfigurationDataSource includeBlank(boolean includeBlank) {
		this.includeBlank = includeBlank;
		return this;
	}

	@Override
	public Iterable<? extends String> getElements(Object input) {
		List<String> result = new ArrayList<String>();
		if (includeBlank) {
			// The blank comes first and stays even when the input is no open project.
			result.add(""); //$NON-NLS-1$
		}
		// Anything but an open project lists no configurations; the description is read without
		// being made writable.
		ICProjectDescription description = (input instanceof IProject && ((IProject) input).isOpen())
				? CoreModel.getDefault().getProjectDescription((IProject) input, false) : null;
		if (description != null) {
			for (ICConfigurationDescription next : description.getConfigurations()) {
				IConfiguration config = ManagedBuildManager.getConfigurationForDescription(next);
				// With a variant set, configurations that aren't managed-build ones are left out;
				// without one, every configuration is listed.
				if (cpuVariant == null || (config != null && cpuVariant.equals(MBSUtil.getCPU(config)))) {
					result.add(next.getName());
				}
			}
		}
		return result;
	}

	@Override
	public String getText(String element) {
		return element;
	}
}
