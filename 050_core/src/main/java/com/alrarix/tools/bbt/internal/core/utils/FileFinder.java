package com.alrarix.tools.bbt.internal.core.utils;

import com.alrarix.tools.bbt.internal.core.utils.concurrent.IConsumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.content.IContentType;

/**
 * A resource visitor that hands the files of a content type (or of a kind of it) to a consumer;
 * the file's name decides, so its contents are not read.
 */
public class FileFinder implements IResourceVisitor {

	private final IContentType contentType;
	private final IConsumer<IFile> consumer;

	public FileFinder(IContentType contentType, IConsumer<IFile> consumer) {
		this.contentType = contentType;
		this.consumer = consumer;
	}

	@Override
	public boolean visit(IResource resource) throws CoreException {
		// A folder is never handed on, but returning true still descends into it. With no content
		// type, nothing is found, yet every resource is still visited.
		if (resource.getType() == IResource.FILE && contentType != null && contentType.isAssociatedWith(resource.getName())) {
			consumer.consume((IFile) resource);
		}
		return true;
	}
}
