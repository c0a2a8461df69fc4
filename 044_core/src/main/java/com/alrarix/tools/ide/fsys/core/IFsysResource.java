package com.alrarix.tools.ide.fsys.core;

import com.alrarix.tools.ide.utils.target.ITargetPath;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;

/**
 * A file or folder of a target's file system, reached through the target agent's file service.
 */
public interface IFsysResource {

	/**
	 * The last segment of the path; for a root, the name given to it, which is in no path.
	 */
	String getName();

	/** @return the absolute path on the target */
	ITargetPath getFullPath();

	/** @return what the target reports of the resource, fetched again when asked to refresh */
	TargetServiceFile.TargetStat getStatInfo(boolean refresh) throws IOException;
}
