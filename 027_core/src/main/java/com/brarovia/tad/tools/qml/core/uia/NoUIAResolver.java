package com.brarovia.tad.tools.qml.core.uia;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * A {@code UIAResolver} implementation for projects that don't have UIA
 * resources.
 *
 */
class NoUIAResolver implements AssetResolver {
	private final IProject project;

	/**
	 * Create a {@code UIAResolver} for the given project. The given project must not
	 * be {@code null}.
	 *
	 * @param project  the project
	 */
	NoUIAResolver(final IProject project) {
		this.project = project;
	}

	public URI getAssetURI(IFile filename) {
		if (filename == null) {
			return null;
		}
		IFolder folder = SelectorUtil.getAssetsFolder(project);
		IPath folderLocation = folder.getLocation();
		IPath fileLocation = filename.getLocation();

		if (folderLocation.isPrefixOf(fileLocation)) {
			final IPath relativePath = fileLocation
			.makeRelativeTo(folderLocation);
			if (!relativePath.isEmpty()){
				try {
					return new URI(null, null, ASSET_URI_TEXT_PREFIX
							+ relativePath.makeAbsolute().toString(), null);
				} catch (URISyntaxException e) {
					QMLCorePlugin.error(
							"Cannot create URI for file. Returning null", e); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

    public List<IFile> getFilesForAsset(URI asset) {
        if (asset == null || !ASSET_URI_SCHEME.equals(asset.getScheme())) {
            return Collections.emptyList();
        }
        final IPath path = new Path(asset.getPath());
        final IFolder folder = SelectorUtil.getAssetsFolder(project);
        // The asset path is made relative so it resolves under the assets folder; the result is a
        // handle that may name a file that does not exist.
        return Collections.singletonList(folder.getFile(path.makeRelative()));
    }

	/**
	 * Selectors are ignored: the single candidate from getFilesForAsset is returned, or null when
	 * the URI is null or not an asset URI.
	 */
	public IFile getFile(URI asset, Selector... selectors) {
		List<IFile> files = getFilesForAsset(asset);
		if (!files.isEmpty()) {
			return files.get(0);
		}
		return null;
	}

	public IFile getFile(IFile context, URI asset) throws URISyntaxException{
		return getFile(resolveURI(context, asset));
	}

	public List<Selector> findSelectors(IFile file) {
		return Collections.emptyList();
	}

	public List<IFile> getFilesForFolder(IPath importPath, List<Selector> selectors)
			throws MissingResourceException{
		return SelectorUtil.listMatchingFiles(project, importPath);
	}

	public Collection<IFolder> getFolders(boolean createIfNotExists,
			final IDeviceDescriptor... devices) throws CoreException {
		return Collections.emptyList();
	}

	public List<Selector> getSelectors(IDeviceDescriptor device) {
		return Collections.emptyList();
	}

    public IStatus isValidReference(IPath location) {
        return Status.OK_STATUS;
    }

	public URI resolveURI(IFile context, URI asset)
			throws URISyntaxException {
		if(asset == null){
			throw new IllegalArgumentException("Asset parameter cannot be null."); //$NON-NLS-1$
		}
		if(context == null){
			throw new IllegalArgumentException("Context parameter cannot be null."); //$NON-NLS-1$
		}
		// A URI with a scheme is absolute and is returned unchanged; otherwise its path is
		// resolved inside the assets folder.
		if(asset.isAbsolute()){
			return asset;
		}
		final IFolder assetFolder = SelectorUtil.getAssetsFolder(project);
		final IPath assetFolderPath = assetFolder.getLocation();
		final IPath contextPath = context.getLocation();
		if (assetFolderPath.isPrefixOf(contextPath)) {
			// The 'virtual' path of the context (i.e. relative to assetFolder)
			IPath virtualContextPath = contextPath.makeRelativeTo(assetFolderPath);

			// The path of the asset relative to the virtual path of ctx
			IPath relativeAssetPath = new Path(asset.getPath());

			// Remove last segment from virtual context
			virtualContextPath = virtualContextPath.removeLastSegments(1);
			for (final String segment : relativeAssetPath.segments()) {
				if("..".equals(segment)){ //$NON-NLS-1$
					if(virtualContextPath.isRoot()){
						return null;
					}
					virtualContextPath = virtualContextPath.removeLastSegments(1);
				} else if(!".".equals(segment)){ //$NON-NLS-1$
					virtualContextPath = virtualContextPath.append(segment);
				}
			}
			final IPath resolvedPath = virtualContextPath.makeAbsolute();
			final String scheme = ASSET_URI_TEXT_PREFIX + resolvedPath.toString();
			return new URI(null, null, scheme, null);
		}
		// A context file outside the assets folder gives null rather than an error.
		return null;
	}

	@Override
	public IDeviceDescriptor findBestDevice(List<Selector> selectors) {

		// Since this resolver is for projects without selectors return
		// UNIFIED_DEVICE_LSERIES
		return DeviceListAccessor.UNIFIED_DEVICE_LSERIES;
	}

	public List<Selector> findSelectors(String... candidates) {
		return Collections.emptyList();
	}
}
