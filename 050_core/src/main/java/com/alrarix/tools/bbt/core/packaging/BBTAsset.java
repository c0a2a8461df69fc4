package com.alrarix.tools.bbt.core.packaging;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.internal.core.utils.VariablesUtil;

import java.util.Objects;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A file of an application package: its local path (relative to the project, absolute, or with
 * variables such as <code>${workspace_loc:...}</code>), its path in the package and its type. Two
 * assets are equal when these three are.
 */
public class BBTAsset {

	/** What an asset is to the application. */
	public enum BBTAssetType {
		/** The binary the application starts. */
		ENTRY_POINT,
		/** Another program of the package. */
		EXECUTABLE,
		/** A library the entry point loads. */
		SHARED_LIBRARY,
		/** Any other file: images, data, the descriptor. */
		OTHER
	}

	private final String localPath;
	private String targetPath;
	private BBTAssetType type;

	public BBTAsset(String localPath, String targetPath, BBTAssetType type) {
		this.localPath = localPath;
		this.targetPath = targetPath;
		this.type = type;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public BBTAssetType getType() {
		return type;
	}

	public void setType(BBTAssetType type) {
		this.type = type;
	}

	/** The file name in the package: the last segment of the target path, else of the local path. */
	public String getName() {
		// An empty target path counts as none. Returns null only when both paths are missing.
		String path = getTargetPath() != null && !getTargetPath().isEmpty() ? getTargetPath() : getLocalPath();
		return path == null ? null : new Path(path).lastSegment();
	}

	/**
	 * The local file: variables are resolved, and a relative path is taken from the location of
	 * the project of the configuration (when one is given).
	 *
	 * @return the path, or <code>null</code> for an asset without local path
	 */
	public IPath getLocalOSPath(IBBTConfiguration context) {
		String path = getLocalPath();
		if (path == null) {
			return null;
		}
		// A path that fails to resolve is logged and kept as written, so the caller still gets a
		// path.
		if (VariablesUtil.isVariableBased(new Path(path))) {
			try {
				path = VariablesUtil.resolveVariables(path);
			} catch (CoreException e) {
				BlackBerryTabletCorePlugin.error("Cannot resolve the asset path " + path, e); //$NON-NLS-1$
			}
		}
		IPath result = new Path(path);
		// A relative path is left relative when there is no configuration, no descriptor, or no
		// project location.
		IProject project = context == null || context.getBlackBerryTabletXML() == null ? null
				: context.getBlackBerryTabletXML().getProject();
		if (!result.isAbsolute() && project != null && project.getLocation() != null) {
			result = project.getLocation().append(result);
		}
		return result;
	}

	/**
	 * Target path and type can change, so an asset's hash changes with them. Change neither while
	 * it is in a hash set or map.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BBTAsset)) {
			return false;
		}
		BBTAsset other = (BBTAsset) obj;
		return Objects.equals(getLocalPath(), other.getLocalPath()) && Objects.equals(getTargetPath(), other.getTargetPath())
				&& getType() == other.getType();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getLocalPath(), getTargetPath(), getType());
	}

	@Override
	public String toString() {
		return getLocalPath() + " -> " + getTargetPath() + " (" + getType() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
