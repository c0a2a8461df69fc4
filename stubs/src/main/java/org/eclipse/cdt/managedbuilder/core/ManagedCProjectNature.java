/*
 * Stand-in for CDT managed build's ManagedCProjectNature: the nature of managed-build projects,
 * which the C/C++ settings give a project whose configurations come from the managed build; it
 * gives the project the managed-build project builder.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Arrays;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;

public class ManagedCProjectNature implements IProjectNature {
	private IProject project;

	@Override
	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (ICommand next : commands) {
			if (CommonBuilder.BUILDER_ID.equals(next.getBuilderName())) {
				return;
			}
		}
		ICommand command = description.newCommand();
		command.setBuilderName(CommonBuilder.BUILDER_ID);
		// it answers automatic builds only where the active configuration's builder has them enabled
		ICProjectDescription cdescription = CoreModel.getDefault().getProjectDescription(project, false);
		IConfiguration config = cdescription == null ? null
				: ManagedBuildManager.getConfigurationForDescription(cdescription.getActiveConfiguration());
		command.setBuilding(IncrementalProjectBuilder.AUTO_BUILD, config != null && CommonBuilder.isAutoBuildEnabled(config));
		ICommand[] newCommands = Arrays.copyOf(commands, commands.length + 1);
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		project.setDescription(description, null);
	}

	@Override
	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		description.setBuildSpec(Arrays.stream(description.getBuildSpec())
				.filter(next -> !CommonBuilder.BUILDER_ID.equals(next.getBuilderName())).toArray(ICommand[]::new));
		project.setDescription(description, null);
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject value) {
		project = value;
	}
}
