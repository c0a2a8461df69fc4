package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.brarovia.tad.tools.qml.core.DeviceListAccessor;
import com.brarovia.tad.tools.qml.core.uia.AssetResolver;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAdaptability;
import com.brarovia.tad.tools.qml.profiler.ui.internal.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * UIA Asset Resolver.
 * 
 */
public class AssetUrlResolver {
	/** Selector to find UIA resolution. */
	private final Selector[] selectors;

	/** Project model. */
	private final IProject project;

	/** Resolver instance. */
	private final AssetResolver resolver;

	/** Regex pattern for resolution mapping. */
	private static final Pattern SELECTOR_PATTERN = Pattern.compile("(\\d+)x(\\d+)", Pattern.DOTALL); //$NON-NLS-1$

	/**
	 * Constructor
	 * 
	 * @param prj
	 *            The project model.
	 * @param resl
	 *            The UIA resolver.
	 * @param selector
	 *            Filter selector.
	 */
	public AssetUrlResolver(final IProject prj, final AssetResolver resl, final List<Selector> selector) {
		project = prj;
		resolver = resl;
		// The list is copied into an array once, so later changes to the caller's list do not
		// affect resolution.
		selectors = selector.toArray(new Selector[0]);
	}

	/**
	 * Resolve URL.
	 * 
	 * @param assetUrl
	 *            asset url
	 * @return the project relative path of the resolved file, or the given URL if it cannot be resolved
	 */
	public String resolveUrlToString(final String assetUrl) {
		IFile file = null;
		try {
			// A string that is not a valid URI leaves file null, so the original URL is returned
			// below.
			URI uri = new URI(assetUrl);
			file = resolver.getFile(uri, selectors);
		}
		catch (final URISyntaxException e) {
			// an invalid URL is returned unchanged
		}

		// Callers detect failure by comparing the result with the input, so an unresolved URL must
		// come back unchanged.
		if (file == null) {
			return assetUrl;
		}
		else {
			return file.getProjectRelativePath().toString();
		}

	}

	/**
	 * Helper method to create a new resolver.
	 * 
	 * @param projectName
	 *            The project name.
	 * @param uiaSelector
	 *            The filter selector.
	 * @return An initialized resolver with selectors else null.
	 */
	static public AssetUrlResolver getAssetUrlResolver(final String projectName, final String uiaSelector) {

		// Each check below logs a warning and returns null instead of throwing, so callers need
		// only a null test.
		if (uiaSelector == null) {

			Log.warning("Invalid uiaSelector - null"); //$NON-NLS-1$
			return null;
		}

		final IProject project = FileUtils.getProject(projectName);
		if (project == null) {
			Log.warning("Could not open span location - %s is unknown", projectName); //$NON-NLS-1$
			return null;
		}
		if (!project.isOpen()) {
			Log.warning("Could not open span location - project %s is closed", projectName); //$NON-NLS-1$
			return null;
		}
		AssetResolver resolver;
		try {
			resolver = UIAdaptability.get(project);
		}
		catch (final CoreException e) {
			Log.warning("Could not open span location - UIAdaptibility could not resolve project %s", projectName); //$NON-NLS-1$
			return null;
		}
		// matches() requires the whole selector to be "<width>x<height>", for example "768x1280";
		// trailing text is rejected.
		final Matcher matcher = SELECTOR_PATTERN.matcher(uiaSelector);
		if (!matcher.matches()) {

			Log.warning("Could not parse UIA Selector message %s", uiaSelector); //$NON-NLS-1$
			return null;
		}
		// The groups are digits only, but a number too large for an int makes parseInt throw
		// NumberFormatException.
		final int width = Integer.parseInt(matcher.group(1));
		final int height = Integer.parseInt(matcher.group(2));
		final List<IDeviceDescriptor> deviceDescrList = DeviceListAccessor.get().getDevices();
		// The first device with exactly this width and height wins; with no match the result is
		// null.
		for (final IDeviceDescriptor deviceDescr : deviceDescrList) {
			if ((deviceDescr.getWidth() == width) && (deviceDescr.getHeight() == height)) {
				return new AssetUrlResolver(project, resolver, resolver.getSelectors(deviceDescr));
			}
		}
		return null;

	}

	/**
	 * @return the project
	 */
	public IProject getProject() {
		return project;
	}
}
