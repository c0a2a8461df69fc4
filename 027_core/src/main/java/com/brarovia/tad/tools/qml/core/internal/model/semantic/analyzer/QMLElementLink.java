package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;

import org.eclipse.core.resources.IFile;

/**
 * Where a QML element is declared: a text range in a file; the file is null for a declaration in
 * the file being edited.
 */
public class QMLElementLink implements IAtomInfo.ILink {

	private final IFile file;
	private final int offset;
	private final int length;

	/**
	 * Offset and length are kept as given. Nothing checks them against the file.
	 */
	public QMLElementLink(IFile file, int offset, int length) {
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	public IFile getFile() {
		return file;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
