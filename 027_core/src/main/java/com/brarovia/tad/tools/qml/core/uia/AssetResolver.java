package com.brarovia.tad.tools.qml.core.uia;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * The AssetResolver takes an asset resource path or URI and can return the file
 * containing the asset that best matches the selectors provided
 * <p>
 * Asset resources have a logical path relative to the asset folder. For
 * example the asset at the path {@code assets/icons/app_icon.png} will have a
 * logical asset path of {@code /icons/app_icon.png}
 * <p>
 * The logical asset path will contain the name of the base asset file (prior to
 * the first &#064;). Asset file selectors are described in the Selectors
 * section.
 *
 */
public interface AssetResolver {

	/**
	 * The name of the asset-containing folder
	 */
	public static final String DEFAULT_ASSET_FOLDER = "assets";

	/**
	 * The scheme used in the assets viewer for asset
	 * URIs
	 */
	public static final String ASSET_URI_SCHEME = "asset";

	/**
	 * The prefix for textual asset uris
	 */
	public static final String ASSET_URI_TEXT_PREFIX = "asset://";

	/**
	 * Get the asset URI for a file if applicable, otherwise null
	 * <p>This method will never return a URI with a non-absolute path
	 *
	 * @param file
	 * @return a URI representing the logical asset path to the provided file, or
	 *         null if the file is not under the assets folder (or is not an asset file)
	 */
	public URI getAssetURI(IFile file);

	/**
	 * Get the files for the asset associated with the provided URI
	 * <p>
	 * The List of files returned must be the list of files for the asset in any
	 * configuration. Files are returned in the options list search order. For
	 * example if the asset {@code /images/grub.png} exists in the
	 * configurations device default, touch, mlv and sls then those four files
	 * will be returned in that order
	 *
	 * @param asset
	 *            a URI representing the asset path
	 * @return a list of all IFiles for the specified asset, or an empty list
	 *         if no such asset exists
	 */
	public List<IFile> getFilesForAsset(URI asset);

	/**
	 * Get the IFile that best matches the asset path and selectors
	 *
	 * If {@code selectors} contains the empty element, {@code null} or
	 * {@code ANY_STATIC}, the default version of the asset will be searched for
	 *
	 * @param asset
	 *            a URI representing the asset path
	 * @param selectors
	 *            a list of selectors to match with {@code null} optionally at
	 *            the end
	 * @return an iFile containing the desired asset, or {@code null} if no such
	 *         asset could be found
	 */
	public IFile getFile(URI asset, Selector... selectors);

	/**
	 * Get the IFile that best matches the asset path and selectors
	 * <p>Same as {@link AssetResolver#getFile(URI, Selector...) getFile(URI, Selector...)}
	 * but resolving the asset URI relative to the given context file first
	 *
	 * @param context an IFile used for determining context for relative URI resolution, must not be null
	 * @param asset a URI representing an asset resource
	 * @return an IFile containing the desired asset, or {@code null} if no such asset could be found
	 * @throws URISyntaxException
	 */
	public IFile getFile(IFile context, URI asset) throws URISyntaxException;

	/**
	 * Given a file, return the selector list used to specify the file
	 *
	 * @param file the file
	 * @return a list containing selectors, or an empty list if the file has no
	 *         selectors or is not a file under the assets folder
	 */
	public List<Selector> findSelectors(IFile file);

	/**
	 * List all files in the given folder that match the given selectors
	 *
	 * @param path
	 *            the folder in the asset tree (relative to the assets folder)
	 * @param selectors
	 *            the selectors to use to match files
	 * @return an ordered list of files in the given folder which match the
	 *         provided selectors
	 * @throws MissingResourceException
	 *             if the project does not contain a properly nested assets
	 *             folder directly under the root
	 */
	public List<IFile> getFilesForFolder(IPath path, List<Selector> selectors)
			throws MissingResourceException;


	/**
	 * @return All the IFolder objects in this project that match the provided
	 *         devices, no matter what the selectors for the folders are Folder
	 *         names will not match [device].variant folders and vice versa
	 * @throws CoreException
	 */
	public Collection<IFolder> getFolders(boolean copyConfig,
			IDeviceDescriptor... devices) throws CoreException;

	/**
	 * Get the selectors that would be used for the given device descriptor.
	 *
	 * @param device device descriptor you want selectors for
	 * @return a list of {@link Selector} list
	 */
	public List<Selector> getSelectors(IDeviceDescriptor device);

	/**
	 * Checks whether the reference is valid
	 * @param location the resource location to be verified
	 * @return {@code OK_STATUS} if the reference is considered valid. Otherwise,
	 * it will return an error status containing a user-friendly description of the problem.
	 */
	public IStatus isValidReference(IPath location);

	/**
	 * Returns an asset URI as a standard URI from a candidateUri in the context
	 * of the provided file. Returns the candidate URI unmodified if it is an
	 * absolute URI (i.e. has a scheme specified). If the candidate URI is
	 * relative, it returns an absolute URI for the path relative to the input
	 * file.
	 * <p>
	 * A valid candidateUri must be an asset URI and follow the format:
	 *
	 * <pre>
	 * asset:// path_to_file
	 * </pre>
	 *
	 * A valid candidateUri must not have any query, fragment or authority
	 * components.
	 * <p>
	 * The asset path of the candidate uri is resolved with respect to the
	 * context file.
	 *
	 * @param file the asset context used to resolve relative asset URIs, of type {@link IFile}
	 * @param uri the asset URI
	 * @return an resolved {@link URI}
	 * @throws URISyntaxException
	 */
	public URI resolveURI(IFile file, URI uri) throws URISyntaxException;

	/**
	 * Return the highest-scoring device for a selector set
	 *
	 * @param selectors the selectors with which to evaluate a device
	 * @return the highest scoring device for the selectors provided.
	 */
	public IDeviceDescriptor findBestDevice(List<Selector> selectors);

	/**
	 * Get the selectors for a device configuration
	 *
	 * @param candidates a list of {@link Selector} strings
	 * @return a list of {@link Selector}
	 */
	public List<Selector> findSelectors(String... candidates);
}
