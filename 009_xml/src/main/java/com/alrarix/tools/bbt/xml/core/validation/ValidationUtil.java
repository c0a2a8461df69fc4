package com.alrarix.tools.bbt.xml.core.validation;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;
import com.alrarix.tools.bbt.xml.internal.core.validation.ValidationBuilder;
import com.alrarix.tools.utils.collect.Iterables2;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * {@link ValidationUtil} provides a set of utility methods to assist in various
 * aspects of processing related to validations.
 */
public class ValidationUtil {

    private ValidationUtil() {
        // static
    }

    /**
     * Creates a new validation context populated with all contributions from
     * all registered validation context providers.
     * 
     * @param bbtXML
     *            the file for which the validation context is created
     * 
     * @return the validation context
     * 
     */
    public static Map<?, ?> createValidationContext(IFile bbtXML) {
        // Each provider adds its entries to this one shared map in registry order, so a later
        // provider can overwrite a key set by an earlier one.
        Map<Object, Object> result = Maps.newHashMap();
        for (IValidationContextProvider next : IValidationContextProvider.IRegistry.INSTANCE
                .getProviders()) {
            next.updateValidationContext(bbtXML, result);
        }
        return result;
    }

    /**
     * Ensures that the specified <code>project</code> is configured with the {@link ValidationBuilder}.
     * 
     * @param project
     *            the project whose configuration should be checked and updated
     * @throws CoreException
     *             if a failure occurs while updating the project
     */
    public static void ensureValidationBuilder(final IProject project)
            throws CoreException {
        // A null description means nothing is checked or scheduled.
        IProjectDescription desc = project.getDescription();
        if (desc != null) {
            List<ICommand> builders =
                Lists.newArrayList(desc.getBuildSpec());
            // Cheap pre-check on the caller's thread so a job is only scheduled when the builder
            // is absent; the job checks again before changing anything.
            if (Iterables2.exists(builders, isValidationBuilder()) == false) {
                Job job =
                    new Job(NLS.bind(
                        Messages.ValidationUtil_addBuilderJobName,
                        project.getName())) {
                        {
                            // Changing a project description needs the parent's scheduling rule,
                            // so the job is serialized with other workspace-level changes.
                            setRule(project.getParent());
                        }

                        @Override
                        protected IStatus run(IProgressMonitor monitor) {
                            IStatus result = Status.OK_STATUS;
                            try {
                                doEnsureValidationBuilder(project);
                            } catch (CoreException e) {
                                // A failure surfaces as the job's result status rather than being
                                // thrown to whoever called ensureValidationBuilder.
                                result = e.getStatus();
                            }
                            return result;
                        }
                    };
                job.schedule();
            }
        }
    }

    /**
     * Runs inside the job; it re-reads the description because another change may have added the
     * builder after scheduling.
     */
    private static void doEnsureValidationBuilder(IProject project)
            throws CoreException {
        IProjectDescription desc = project.getDescription();
        // Only projects carrying the BBT nature get the builder, even though the scheduling side
        // does not check the nature.
        if (desc != null && BBTProjectNature.hasNature(project)) {
            List<ICommand> builders =
                Lists.newArrayList(desc.getBuildSpec());
            if (Iterables2.exists(builders, isValidationBuilder()) == false) {
                ICommand validationBuilder = desc.newCommand();
                validationBuilder
                        .setBuilderName("com.alrarix.tools.bbt.xml.core.bbtXMLValidationBuilder");
                // The builder is appended, so it runs after every builder already in the build
                // spec.
                builders.add(validationBuilder);
                desc.setBuildSpec(builders.toArray(new ICommand[builders
                        .size()]));
                project.setDescription(desc, null);
            }
        }
    }

    private static Predicate<ICommand> isValidationBuilder() {
        return new Predicate<ICommand>() {

            @Override
            public boolean apply(ICommand input) {
                // This ID must match the one set in doEnsureValidationBuilder, or the builder
                // would be added again on every call.
                return "com.alrarix.tools.bbt.xml.core.bbtXMLValidationBuilder".equals(input
                        .getBuilderName());
            }
        };
    }

    /**
     * Synchronously validates the specified <code>bbtXML</code> file.
     * 
     * @param bbtXML
     *            the bbt.xml file to be validated.
     */
    public static void validate(final IFile bbtXML) {
        try {
            // ensure the project is configured with the validation builder
            ensureValidationBuilder(bbtXML.getProject());
            // AVOID_UPDATE batches resource change notifications until the run ends; the project
            // is the scheduling rule held during validation.
            bbtXML.getWorkspace().run(new IWorkspaceRunnable() {

                @Override
                public void run(IProgressMonitor monitor) throws CoreException {
                    new ValidationBuilder().validate(bbtXML);
                }
            }, bbtXML.getProject(), IWorkspace.AVOID_UPDATE, null);
        } catch (CoreException e) {
            // Errors are logged and never rethrown, so callers of validate cannot tell whether
            // validation ran.
            BBTXMLCorePlugin.log(e.getStatus());
        } catch (OperationCanceledException e) {
            // operation cancelled
        }
    }

    /**
     * Asynchronously validates the specified <code>bbtXML</code> file.
     * 
     * @param bbtXML
     *            the bbt.xml file to be validated.
     */
    public static void asyncValidate(final IFile bbtXML) {
        Job validationJob = new Job(NLS.bind(
                Messages.ValidationUtil_jobName, bbtXML.getFullPath())) {

            {
                // Holding the project rule keeps validations of files in the same project from
                // running concurrently.
                setRule(bbtXML.getProject());
            }

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                IStatus result = Status.OK_STATUS;
                try {
                    // ensure the project is configured with the validation
                    // builder
                    ensureValidationBuilder(bbtXML.getProject());
                    // Builder configuration is only scheduled here, so this validation may run
                    // before the builder has been added.
                    new ValidationBuilder().validate(bbtXML);
                } catch (CoreException e) {
                    result = e.getStatus();
                }
                return result;
            }
        };
        validationJob.schedule();
    }
}
