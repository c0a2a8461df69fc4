package com.alrarix.tools.ide.fsys.core;

import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.ITargetPath;

import java.io.IOException;
import java.util.Arrays;

/**
 * A file named by its target's name and its absolute path, with no folders above it.
 */
public class FsysFileResourceLight extends FsysFileResource {

	private final String target;
	private final String path;

	/**
	 * @param target the name of a target of the workspace
	 * @param path the file's absolute path on the target
	 */
	public FsysFileResourceLight(String target, String path) {
		super(path.substring(path.lastIndexOf('/') + 1), null);
		this.target = target;
		this.path = path;
	}

	@Override
	public ITargetPath getFullPath() {
		return new FsysPath(path);
	}

	@Override
	protected IQConnDescriptor getQConnDescriptor() throws IOException {
		return findTarget(target);
	}

	/** With no root folder to name its target, the target's name tells it apart. */
	@Override
	protected Object getEqualsContract() {
		return Arrays.asList(super.getEqualsContract(), target);
	}
}
