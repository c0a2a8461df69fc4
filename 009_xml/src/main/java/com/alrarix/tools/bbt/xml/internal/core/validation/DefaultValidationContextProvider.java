/*
 * Supplies the loaded descriptor model, its text locator and an executor for validating one file.
 * getDocument caches a model reference per file in a shared map, so provideValidationInput and
 * getTextLocationResolver work on the same reference. The executor from getValidationExecutor runs
 * the validation, then removes and releases that reference. The executor's cleanup must therefore
 * follow the other calls, or a later lookup acquires a new reference that stays cached until the
 * next executor run.
 */
package com.alrarix.tools.bbt.xml.internal.core.validation;

import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.appdescriptor.util.TextLocationResolver;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.core.validation.IValidationContextProvider;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;

/**
 * Default validation input that loads the editor model.
 */
class DefaultValidationContextProvider implements IValidationContextProvider {

    /**
     * Holds one model reference per file; every read and write synchronizes on this map, including
     * the removal in the executor.
     */
    private Map<IFile, IAppDescriptorModelReference> models = Maps.newHashMap();

    public void updateValidationContext(final IFile resource,
            final Map<Object, Object> outValidationContext) {
        // Nothing
    }

    private AppDescriptorResource getDocument(final IFile resource) {
        IAppDescriptorModelReference model;
        synchronized (models) {
            model = models.get(resource);
            // Only the first lookup for a file acquires a reference from the manager; later
            // lookups reuse it until the executor removes it.
            if (model == null) {
                // The model reference is kept until the validation executor
                // releases it
                model = AppDescriptorModelManager.INSTANCE.getModel(resource);
                models.put(resource, model);
            }
        }
        return (AppDescriptorResource) model.get();
    }

    public EObject provideValidationInput(final IFile resource) {
        AppDescriptorResource doc = getDocument(resource);
        // Loads with empty options only when needed; an IOException is logged and not rethrown, so
        // the descriptor is still read from the unloaded resource.
        if (!doc.isLoaded()) {
            try {
                doc.load(Collections.emptyMap());
            } catch (IOException e) {
                BBTXMLCorePlugin.error(
                        "Failed to load BAR descriptor model to validate it.",
                        e);
            }
        }
        // Hits the same cached entry as the first lookup, so no second reference is acquired.
        return getDocument(resource).getAppDescriptor();
    }

    public TextLocationResolver getTextLocationResolver(final IFile resource) {
        return getDocument(resource).getTextLocator();
    }

    public Executor getValidationExecutor(final IFile resource) {
        return new Executor() {
            public void execute(final Runnable runnable) {
                try {
                    runnable.run();
                } finally {
                    // Runs in finally so the reference is released even if validation throws;
                    // removing it first makes a later getDocument acquire a new reference instead
                    // of returning a released one.
                    synchronized (models) {
                        IAppDescriptorModelReference model = models
                                .remove(resource);
                        if (model != null) {
                            model.release();
                        }
                    }
                }
            }
        };
    }
}
