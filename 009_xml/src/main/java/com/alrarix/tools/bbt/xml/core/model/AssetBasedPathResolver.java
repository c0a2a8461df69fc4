/*
 * Maps between source and target paths using the asset list of the AppDescriptor from the
 * supplier. resolve turns a target path into a source path, and deresolve does the reverse. When
 * there is no app or no matching asset, the path comes back unchanged. The context argument is not
 * used.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;

/**
 * The default path resolver.
 */
public class AssetBasedPathResolver implements IPathResolver {

	private final Supplier<AppDescriptor> app;

	public AssetBasedPathResolver(Supplier<AppDescriptor> app) {
		this.app = app;
	}

	protected final AppDescriptor getApp() {
		return app.get();
	}

	@Override
	public String resolve(Container context, String path) {
		String result = path;
		final AppDescriptor app = getApp();
		// Only the app's own assets are searched, and the supplier is asked again on every call.
		if (app != null)
			for (final Asset next : app.getAssets())
				if (next.getTargetPath() != null
						&& next.getTargetPath().equals(path)
						&& next.getSourcePath() != null) {
					// When several assets match, the first one in list order wins.
					result = next.getSourcePath();
					break;
				}
		return result;
	}

	@Override
	public String deresolve(Container context, String path) {
		String result = path;
		final AppDescriptor app = getApp();
		if (app != null)
			for (final Asset next : app.getAssets())
				if (next.getSourcePath() != null
						&& next.getSourcePath().equals(path)
						&& next.getTargetPath() != null) {
					result = next.getTargetPath();
					break;
				}
		return result;
	}

}
