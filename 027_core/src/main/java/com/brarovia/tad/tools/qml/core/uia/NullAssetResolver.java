/*
 * A stateless AssetResolver that resolves nothing: single lookups yield null, list lookups yield
 * empty lists, every reference is valid, URIs come back unchanged and the best device is one fixed
 * constant, so methods can be called in any order.
 */
package com.brarovia.tad.tools.qml.core.uia;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class NullAssetResolver implements AssetResolver {

    @Override
    public URI getAssetURI(IFile filename) {
        // Returns null rather than throwing, so callers must null-check the result.
        return null;
    }

    @Override
    public List<IFile> getFilesForAsset(URI asset) {
        // The shared immutable empty list: adding to it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public IFile getFile(URI asset, Selector... selectors) {
        return null;
    }

    @Override
    public IFile getFile(IFile context, URI asset) throws URISyntaxException {
        return null;
    }

    @Override
    public List<Selector> findSelectors(IFile file) {
        return Collections.emptyList();
    }

    @Override
    public List<IFile> getFilesForFolder(IPath importPath, List<Selector> selectors) throws MissingResourceException {
        return Collections.emptyList();
    }

    @Override
    public Collection<IFolder> getFolders(boolean createIfNotExists, IDeviceDescriptor... deviceDescriptors)
            throws CoreException {
        return Collections.emptyList();
    }

    @Override
    public List<Selector> getSelectors(IDeviceDescriptor deviceDescriptor) {
        return Collections.emptyList();
    }

    @Override
    public IStatus isValidReference(IPath reference) {
        // Any reference, null included, is reported as valid.
        return Status.OK_STATUS;
    }

    @Override
    public URI resolveURI(IFile context, URI asset) throws URISyntaxException {
        // Echoes the asset without consulting the context file, so a relative URI stays relative.
        return asset;
    }

    @Override
    public IDeviceDescriptor findBestDevice(List<Selector> selectors) {
        // Ignores the selectors, even an empty list, and always names the same device.
        return DeviceListAccessor.UNIFIED_DEVICE_LSERIES;
    }

    @Override
    public List<Selector> findSelectors(String... candidates) {
        return Collections.emptyList();
    }

}
