/*
 * Project builder that validates a bbtxml file of the project and records the problems as markers
 * on it. doBuild walks the project with a FileFinder filtered by content type and keeps the last
 * file it reports. validate lets every registered provider add context entries, and the first
 * provider that returns a model also supplies the locator and executor, with the default provider
 * as fallback. A ValidationRunnable is handed to that executor while the build thread waits for
 * it, then any CoreException from marker handling is rethrown.
 */
package com.alrarix.tools.bbt.xml.internal.core.validation;

import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.bbt.internal.core.utils.FileFinder;
import com.alrarix.tools.bbt.internal.core.utils.concurrent.IConsumer;
import com.alrarix.tools.bbt.xml.core.validation.BBTXMLDiagnostician;
import com.alrarix.tools.bbt.xml.core.validation.IValidationContextProvider;
import com.alrarix.tools.bbt.xml.core.validation.ValidationProblemMarker;

import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;

/**
 * Builder validating BBT XML files
 */
public class ValidationBuilder extends IncrementalProjectBuilder {

    /** The ID of this builder */
    public static final String BUILDER_ID = "com.alrarix.tools.bbt.xml.core.bbtXMLValidationBuilder"; //$NON-NLS-1$

    /**
     * Created lazily on first use and then reused for every later validation by this builder
     * instance.
     */
    private IValidationContextProvider defaultProvider;

    @Override
    protected IProject[] build(final int kind, final Map<String, String> args,
            final IProgressMonitor monitor) throws CoreException {
        // Incremental and full builds take the same path, as kind and args are not read; returning
        // null asks for no other project deltas.
        doBuild(false);
        return null;
    }

    @Override
    protected void clean(final IProgressMonitor monitor) throws CoreException {
        // A clean also validates again, which replaces this file's problem markers rather than
        // only deleting them.
        doBuild(true);
    }

    /**
     * Doing the build itself, it does a full build even in incremental
     * mode
     * 
     * @param isClean
     *            true if it's a clean
     * @throws CoreException
     *             if a CoreException occurs
     */
    private void doBuild(final boolean isClean) throws CoreException {
        // One-element array so the anonymous consumer can store its result; each consumed file
        // overwrites the slot, so only the last file found is validated.
        final IFile[] toValidate = new IFile[1];
        getProject()
                .accept(
                        new FileFinder(
                                Platform
                                        .getContentTypeManager()
                                        .getContentType(
                                                "com.alrarix.tools.bbt.core.bbtxml"),
                                new IConsumer<IFile>() {

                                    public void consume(final IFile file) {
                                        toValidate[0] = file;
                                    }

                                    public void done()
                                            throws InterruptedException {
                                    } // Nothing
                                }));
        // With no matching file, nothing is validated and existing markers are left as they are.
        if (toValidate[0] == null) {
            return;
        }
        validate(toValidate[0]);
    }

    /**
     * Really does the validation work: first, looks for input (and other
     * validation artifacts) for validation from the registry, falling back to
     * the default provider, then performs the validation.
     * 
     * @param resource
     *            the file to validate
     * @throws CoreException
     *             if an unexpected exception occurs
     */
    public void validate(final IFile resource) throws CoreException {
        Map<Object, Object> ctx = Maps.newHashMap();
        EObject model = null;
        TextLocationResolver textLocator = null;
        Executor executor = null;
        // Every provider is given updateValidationContext, even after one has supplied the model,
        // so all can contribute to ctx; once model is set, later providers are not asked for
        // input.
        for (IValidationContextProvider next : IValidationContextProvider.IRegistry.INSTANCE
                .getProviders()) {
            if (model == null) {
                model = next.provideValidationInput(resource);
                if (model != null) {
                    textLocator = next.getTextLocationResolver(resource);
                    executor = next.getValidationExecutor(resource);
                }
            }
            next.updateValidationContext(resource, ctx);
        }
        // The default provider both loads and caches the model here; its executor, chosen below,
        // then releases that cached reference after validation.
        if (model == null) {
            model = defaultLoad(resource);
            textLocator = defaultTextLocator(resource);
        }
        // Also covers a provider that returns a model but a null executor; the default executor
        // then finds no cached entry for the file and only runs the task.
        if (executor == null) {
            executor = defaultExecutor(resource);
        }
        ValidationRunnable vrun = new ValidationRunnable(resource, model,
                textLocator, ctx);
        // Blocks until the runnable signals done; a CoreException raised on the executor's thread
        // is carried in failure and rethrown here.
        vrun.run(executor);
        if (vrun.failure != null) {
            throw vrun.failure;
        }
    }

    /**
     * If no proper input/locator/executor was provided, use this as last
     * resort.
     * 
     * @return the default validation context provider
     */
    private IValidationContextProvider defaultProvider() {
        if (defaultProvider == null) {
            defaultProvider = new DefaultValidationContextProvider();
        }
        return defaultProvider;
    }

    EObject defaultLoad(final IFile resource) {
        return defaultProvider().provideValidationInput(resource);
    }

    TextLocationResolver defaultTextLocator(final IFile resource) {
        return defaultProvider().getTextLocationResolver(resource);
    }

    Executor defaultExecutor(final IFile resource) {
        return defaultProvider().getValidationExecutor(resource);
    }

    /**
     * Validation task, run through an executor
     */
    static class ValidationRunnable implements Runnable {
        private final Object sync = new Object();
        /**
         * Volatile, and also set and read under sync, so the waiting thread sees completion from
         * any executor thread.
         */
        private volatile boolean done;
        private final IFile resource;
        private final EObject model;
        private final TextLocationResolver textLocator;
        private final Map<?, ?> context;
        /**
         * Written by run on the executor's thread and read only after run(Executor) returns; the
         * sync handshake orders that write before the read.
         */
        CoreException failure = null;

        ValidationRunnable(final IFile resource, final EObject model,
                final TextLocationResolver textLocator,
                final Map<?, ?> context) {
            this.resource = resource;
            this.model = model;
            this.textLocator = textLocator;
            this.context = context;
        }

        public void run() {
            try {
                // A null or unresolved proxy model skips validation and leaves markers untouched,
                // while finally still signals done.
                if (model == null || model.eIsProxy()) {
                    return;
                }
                Diagnostic problems = BBTXMLDiagnostician.INSTANCE.validate(
                        model.eResource(), context);
                try {
                    // Removes this marker type and its subtypes from the file itself only (depth
                    // zero), so the new markers reflect just this run.
                    resource.deleteMarkers(
                            "com.alrarix.tools.bbt.xml.core.bbtXMLProblem",
                            true, 0);
                    ValidationProblemMarker.createMarkers(problems,
                            textLocator);
                } catch (CoreException e) {
                    failure = e;
                }
            } finally {
                // In finally so the waiting build thread is released even if validation throws a
                // runtime exception; without it that thread would wait forever.
                synchronized (sync) {
                    done = true;
                    sync.notifyAll();
                }
            }
        }

        void run(final Executor executor) {
            executor.execute(this);
            synchronized (sync) {
                // The loop handles spurious wakeups and the case where run completed before this
                // point, when done is already true and no wait happens.
                while (!done) {
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        // Clears the interrupt flag and keeps waiting, so the build never returns
                        // before validation has finished.
                        Thread.interrupted();
                    }
                }
            }
        }
    }

    @Override
    public ISchedulingRule getRule(int kind, Map<String, String> args) {
        return null; // Any parallelism is allowed
    }

}
