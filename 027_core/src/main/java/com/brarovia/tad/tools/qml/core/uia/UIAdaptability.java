package com.brarovia.tad.tools.qml.core.uia;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.QMLNature;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.util.SDKInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class UIAdaptability implements AssetResolver {

	private static final String PGID = "com.brarovia.tad.tools.qml.core";

	private final IProject project;

	/**
	 * Weak keys let an entry go once its IProject is no longer strongly referenced elsewhere;
	 * WeakHashMap is not thread-safe, so every access goes through the synchronized get.
	 */
	private static final Map<IProject, AssetResolver> projectUIASupportMap = new WeakHashMap<IProject, AssetResolver>();

	private UIAdaptability(IProject project) {
		if (project == null) {
			throw new IllegalArgumentException("Project cannot be null.");
		}
		this.project = project;
	}

	/**
	 * Null, closed or non-QML projects get a new NullAssetResolver on each call and are never
	 * cached. For other projects the choice between this class and NoUIAResolver is made once, so
	 * a later change of SDK does not replace a cached resolver.
	 */
	public static synchronized AssetResolver get(IProject project)
			throws CoreException {
		if (project == null || !project.isOpen()
				|| !QMLNature.isQMLProject(project))
			return new NullAssetResolver();

		AssetResolver resolver = projectUIASupportMap.get(project);
		if (resolver == null) {
			SDKInfo sdkInfo = SDKInfo.get(project);
			if (sdkInfo.hasCapability(SDKInfo.Capability.UI_ADAPTABILITY))
				resolver = new UIAdaptability(project);
			else
				resolver = new NoUIAResolver(project);
			// Logged at INFO only when a resolver is first created for a project, not on cache
			// hits.
			QMLCorePlugin.getDefault().getLog()
					.log(new Status(IStatus.INFO, PGID, String.format("Using: %s", resolver.getClass().getSimpleName())));
			projectUIASupportMap.put(project, resolver);
		}
		return resolver;
	}

	@Override
	public URI getAssetURI(IFile filename) {
		try {
			return SelectorUtil.stripSelectors(project, filename);
		} catch (URISyntaxException e) {
			// The checked URISyntaxException is wrapped so callers of getAssetURI see an unchecked
			// failure.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public List<IFile> getFilesForAsset(URI asset) {
		return SelectorUtil.findAllPossibleFiles(project, asset);
	}

	@Override
	public IFile getFile(URI asset, Selector... selectors) {
		return SelectorUtil.findBestMatch(project, asset, selectors);
	}

	public Selector resolve(String systemID) {
		return null;
	}

	public void dispose() {
	}

	@Override
	public IFile getFile(IFile context, URI asset) throws URISyntaxException {
		// Selectors are read from the context file and passed to the selector-based lookup, so the
		// match is chosen against the context's own variant selectors.
		List<Selector> selectors = findSelectors(context);
		asset = resolveURI(context, asset);
		// Null means the relative reference climbed above the asset root; it is reported as no
		// file instead of an error.
		if (asset == null)
			return null;
		return getFile(asset, selectors.toArray(new Selector[selectors.size()]));
	}

	@Override
	public List<Selector> findSelectors(IFile file) {
		return SelectorUtil.findSelectors(project, file);
	}

	@Override
	public List<IFile> getFilesForFolder(IPath importPath,
			List<Selector> selectors) throws MissingResourceException {
		return SelectorUtil.listMatchingFiles(project, importPath, selectors
				.toArray(new Selector[selectors.size()]));
	}

	@Override
	public Collection<IFolder> getFolders(boolean createIfNotExists,
			IDeviceDescriptor... dds) throws CoreException {
		return SelectorUtil.getRoots(project, createIfNotExists, dds);
	}

	@Override
	public List<Selector> getSelectors(IDeviceDescriptor dd) {
		return SelectorUtil.getSelectors(dd);
	}

	@Override
	public URI resolveURI(IFile context, URI asset) throws URISyntaxException {
		if (asset == null)
			throw new IllegalArgumentException(
					"Asset parameter cannot be null"); //$NON-NLS-1$
		if (context == null)
			throw new IllegalArgumentException(
					"Context parameter cannot be null"); //$NON-NLS-1$

		// A URI with a scheme is taken as already resolved and returned unchanged.
		if (asset.isAbsolute())
			return asset;

		URI uri = SelectorUtil.stripSelectors(project, context);
		IPath contextPath = new Path(uri.getPath());
		IPath assetPath = new Path(asset.getPath());

		contextPath = contextPath.removeLastSegments(1);
		for (String segment : assetPath.segments())
			if ("..".equals(segment)) { //$NON-NLS-1$
				// ".." at the root is not clamped: context /main.qml with asset ../x.png returns
				// null.
				if (contextPath.isRoot())
					return null;
				contextPath = contextPath.removeLastSegments(1);
			} else if (".".equals(segment)) { //$NON-NLS-1$
				// current directory, nothing to append
			} else
				contextPath = contextPath.append(segment);

		String path = "asset://" //$NON-NLS-1$
				+ contextPath.makeAbsolute().toString();
		return new URI(null, null, path, null);
	}

	@Override
	public IStatus isValidReference(IPath reference) {
		IPath stripped = SelectorUtil.stripSelectors(reference);
		// Equal counts mean stripping found no selector segment in the reference.
		if (stripped.segmentCount() == reference.segmentCount())
			return Status.OK_STATUS;
		return new Status(IStatus.ERROR, PGID,
				"Reference's path contains segments representing asset selectors.");
	}

	@Override
	public IDeviceDescriptor findBestDevice(List<Selector> selectors) {
		return SelectorUtil.findBestDevice(selectors);
	}

	@Override
	public List<Selector> findSelectors(String... candidates) {
		// The HashSet removes selectors recognised in more than one candidate, so the returned
		// list has no duplicates but no set order.
		Collection<Selector> result = new HashSet<Selector>();
		for (String candidate : candidates) {
			Collection<? extends Selector> selectors = SelectorUtil
					.recognizeStaticSelectors(candidate);
			if (selectors != null && !selectors.isEmpty())
				result.addAll(selectors);
		}

		return new LinkedList<Selector>(result);
	}

	/**
	 * Only the "screen_res" and "defaultTheme" keys are read. Theme "black" maps to
	 * VisualStyle.dark, "white" to VisualStyle.bright, and any other value to VisualStyle.<value>.
	 */
	public static List<Selector> findSelectorsFromDeviceInfo(
			Map<String, String> deviceInfo) {
		if (deviceInfo == null || deviceInfo.isEmpty())
			return Collections.emptyList();
		Collection<Selector> result = new HashSet<Selector>();
		if (deviceInfo.containsKey("screen_res")) {
			String screenResolution = deviceInfo.get("screen_res");
			findSelectors(result, screenResolution);
		}
		if (deviceInfo.containsKey("defaultTheme")) {
			String defaultTheme = deviceInfo.get("defaultTheme");
			if ("black".equals(defaultTheme))
				findSelectors(result, "VisualStyle.dark");
			else if ("white".equals(defaultTheme))
				findSelectors(result, "VisualStyle.bright");
			else {
				findSelectors(result, "VisualStyle." + defaultTheme);
			}
		}
		// Returns an immutable empty list when nothing was recognised, otherwise a new mutable
		// list.
		return result.isEmpty() ? Collections.<Selector> emptyList()
				: new LinkedList<Selector>(result);
	}

	private static void findSelectors(Collection<Selector> result,
			String candidate) {
		Collection<? extends Selector> selectors = SelectorUtil
				.recognizeStaticSelectors(candidate);
		// Null or empty recognizer results add nothing.
		if (selectors != null && !selectors.isEmpty())
			result.addAll(selectors);
	}
}
