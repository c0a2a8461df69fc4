/*
 * Fills a new project from a template of this package's own IProjectTemplate type through a
 * NewProjectDescriptor. When the contents exist, it records the file to open and queues a full
 * build and a launch-setup wizard as post-creation jobs in the shared AnnotationModel. It then
 * updates the perspective from the extension's configuration element, which setInitializationData
 * must already have supplied.
 */
package com.brarovia.tad.tools.qml.project.internal.wizard;

import com.alrarix.tools.bb.project.ui.LaunchSetupWizardJob;
import com.alrarix.tools.bb.project.ui.RunFullBuildJob;
import com.alrarix.tools.ide.project.ui.model.IProjectGenerator;
import com.alrarix.tools.ide.project.ui.model.IProjectTemplate;
import com.alrarix.tools.ide.project.ui.model.NewProject;
import com.alrarix.tools.model.AnnotationModel;
import com.alrarix.tools.utils.BasicSettings;
import com.alrarix.tools.utils.ISettings;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

@SuppressWarnings("restriction")
public class CascadesProjectGenerator implements IProjectGenerator,IExecutableExtension {
    private IConfigurationElement configElement;

    @Override
    public void assignDefaults(AnnotationModel model) {
        // Defaults fill only an absent value, so working set types set earlier are kept. Otherwise
        // two types are added, in order.
        if (model.get(NewProject.SUPPORTED_WORKING_SET_TYPES) == null) {
            model.add(NewProject.SUPPORTED_WORKING_SET_TYPES, "org.eclipse.cdt.ui.CElementWorkingSetPage");
            model.add(NewProject.SUPPORTED_WORKING_SET_TYPES, "org.eclipse.ui.resourceWorkingSetPage");
        }
    }

    @Override
    public void createProjectContents(IProject newProject, AnnotationModel model, IProgressMonitor progressMonitor)
            throws CoreException {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        ISettings settings = new BasicSettings("empty-project");
        NewProjectDescriptor descriptor = new NewProjectDescriptor(workspace, settings);
        descriptor.setProject(newProject);
        IProjectTemplate template = (IProjectTemplate) model.get(NewProject.PROJECT_TEMPLATE);
        // A template of the general interface that is not the internal subtype is rejected, and so
        // is a null template, because instanceof is false for null.
        if (template instanceof com.brarovia.tad.tools.qml.project.internal.IProjectTemplate) {
            com.brarovia.tad.tools.qml.project.internal.IProjectTemplate myTemplate = (com.brarovia.tad.tools.qml.project.internal.IProjectTemplate) template;
            descriptor.setTemplate(myTemplate);
            try {
                descriptor.createProject(progressMonitor);
                // Reached only after createProject returns, so a failed creation leaves no file to
                // open and queues no jobs.
                model.set(NewProject.FILE_TO_OPEN, descriptor.getFileToOpen());
                model.add(NewProject.POST_CREATION_JOBS, new RunFullBuildJob(newProject));
                model.add(NewProject.POST_CREATION_JOBS, new LaunchSetupWizardJob(newProject));
                BasicNewProjectResourceWizard.updatePerspective(configElement);

            } catch (CoreException e) {
                // Creation failures are printed and rethrown, so the wizard sees the call as
                // failed.
                e.printStackTrace();
                throw e;
            }
        } else {
            throw new IllegalArgumentException("Selected template is not compatible with this generator.");
        }

    }

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
            throws CoreException {
        this.configElement = config;
    }


}
