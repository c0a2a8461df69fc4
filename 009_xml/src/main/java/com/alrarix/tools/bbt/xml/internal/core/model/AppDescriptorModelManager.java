/*
 * Shares one app descriptor model per location among callers, counting references so the model is
 * unloaded when its last holder releases it. getModel turns each supported location form into a
 * single key, a workspace file where possible and otherwise an EMF URI. On first request for a key
 * it creates a reference with its own editing domain, and it retains the reference on every
 * request. While the map has entries, a workspace listener re-keys entries whose files are moved,
 * and the listener is removed when the map empties. The map also serves as the lock for the counts
 * kept in each reference.
 */
package com.alrarix.tools.bbt.xml.internal.core.model;

import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorResource;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelManager;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.core.validation.ValidationProblemMarker;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;

public class AppDescriptorModelManager implements IAppDescriptorModelManager {
    /**
     * Keyed by normalized location; package-visible so references can lock on it in release.
     */
    final Map<Object, AppDescriptorModelReference> models;

    private final ResourceListener resourceListener;

    public AppDescriptorModelManager() {
        super();
        models = Maps.newHashMap();
        resourceListener = new ResourceListener();
    }

    @Override
    public IAppDescriptorModelReference getModel(Object location) {
        AppDescriptorModelReference result;

        location = normalizeLocation(location);
        synchronized (models) {
            result = models.get(location);
            if (result == null) {
                result = createReference(location);
                models.put(location, result);
                // Called for every new entry; start does nothing if the listener is already
                // registered.
                resourceListener.start();
            }
            // Retained under the map lock, so a last release cannot dispose it in between; each
            // getModel call must be matched by one release on the returned reference.
            result.retain();
        }
        return result;
    }

    private void replaceReference(Object oldLocation, Object newLocation,
            AppDescriptorModelReference reference) {
        // The caller holds the models lock.
        models.remove(oldLocation);
        models.put(newLocation, reference);
    }

    private AppDescriptorModelReference createReference(Object location) {
        AdapterFactoryEditingDomain editingDomain =
            new AdapterFactoryEditingDomain(new ComposedAdapterFactory(
                ComposedAdapterFactory.Descriptor.Registry.INSTANCE),
                new BasicCommandStack());
        ResourceSet rset = editingDomain.getResourceSet();
        URI uri;

        // After normalization the location is either an IFile or an EMF URI, so the cast below
        // covers the other case.
        if (location instanceof IFile) {
            IFile file = (IFile) location;
            uri =
                URI.createPlatformResourceURI(file.getFullPath().toString(),
                    true);
        } else {
            uri = (URI) location;
        }
        // The resource is created under this content type id, and the cast relies on the
        // registered factory yielding an AppDescriptorResource.
        AppDescriptorResource res =
            (AppDescriptorResource) rset.createResource(uri,
                "com.alrarix.tools.bbt.core.bbtxml");
        AppDescriptorModelReference result =
            new AppDescriptorModelReference(this, res);

        result.setLocation(location);
        return result;
    }

    /**
     * Maps equivalent forms to one key, so the same file named as a java.io.File, IPath, URL or
     * platform URI reuses one reference. For example, a URL whose toURI fails is parsed from its
     * plain string instead.
     */
    private Object normalizeLocation(Object location) {
        Object result;

        if (location instanceof IFile) {
            result = location;
        } else if (location instanceof URI) {
            result = (URI) location;
        } else if (location instanceof File) {
            result = URI.createFileURI(((File) location).getAbsolutePath());
        } else if (location instanceof java.net.URI) {
            result =
                URI.createURI(((java.net.URI) location).toString(), true);
        } else if (location instanceof URL) {
            try {
                result =
                    URI.createURI(((URL) location).toURI().toString(), true);
            } catch (URISyntaxException e) {
                result =
                    URI.createURI(((URL) location).toString(), true);
            }
        } else if (location instanceof IPath) {
            result = URI.createFileURI(((IPath) location).toOSString());
        } else {
            // Any other input, null included, becomes this relative URI.
            result =
                URI.createURI("bar-descriptor.xml");
        }
        // A URI that ValidationProblemMarker.toIFile resolves to a workspace file is replaced by
        // that file, so it matches entries created from an IFile.
        if (result instanceof URI) {
            IFile file = ValidationProblemMarker.toIFile((URI) result);
            if (file != null) {
                result = file;
            }
        }
        return result;
    }

    void dispose(AppDescriptorModelReference reference) {
        synchronized (models) {
            // Removes by the current location, which the listener keeps up to date when the file
            // moves.
            models.remove(reference.getLocation().get());
            if (models.isEmpty()) {
                resourceListener.stop();
            }
        }
        ResourceSet rset = reference.getResourceSet();

        // Resources are unloaded after the entry is gone, so a new getModel for the same location
        // makes a fresh reference.
        if (rset != null) {
            for (Resource next : rset.getResources()) {
                next.unload();
            }
            rset.getResources().clear();
        }
    }

    private class ResourceListener implements IResourceChangeListener {
        private boolean active;

        ResourceListener() {
            super();
        }

        synchronized void start() {
            if (!active) {
                ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
                    IResourceChangeEvent.POST_CHANGE);
                active = true;
            }
        }

        synchronized void stop() {
            if (active) {
                ResourcesPlugin.getWorkspace()
                        .removeResourceChangeListener(this);
                active = false;
            }
        }

        @Override
        public void resourceChanged(IResourceChangeEvent event) {
            // Only moves are acted on; other changes leave the entries untouched.
            Map<IFile, IFile> movedFiles =
                ResourceDeltaAnalyzer.on(event.getDelta()).movedFiles()
                        .analyze().getMovedFiles();

            if (!movedFiles.isEmpty()) {
                synchronized (models) {
                    for (Map.Entry<IFile, IFile> next : movedFiles
                            .entrySet()) {
                        AppDescriptorModelReference ref =
                            models.get(next.getKey());

                        if (ref != null) {
                            // Both the reference's location and its map key are updated, so a
                            // later dispose removes the right entry.
                            ref.setLocation(next.getValue());
                            replaceReference(next.getKey(),
                                next.getValue(), ref);
                        } else {
                            models.remove(next.getKey());
                        }

                    }
                }
            }
        }
    }
}
