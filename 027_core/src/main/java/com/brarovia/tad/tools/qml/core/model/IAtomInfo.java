/*
 * Shared contract for descriptive model metadata: a Kind tag, display description, deprecation
 * text and declaration location.
 */
package com.brarovia.tad.tools.qml.core.model;

import org.eclipse.core.resources.IFile;

public interface IAtomInfo {

	public enum Kind {
		CONTEXT_PROPERTY_INFO, CONTEXT_INVOKABLE_INFO, ATTACHED_PROPERTY_INFO, COMPONENT_INFO, PROPERTY_INFO, SIGNAL_INFO, INVOKABLE_INFO, ENUM_INFO, ENUM_VALUE_INFO, SLOT_INFO, ATTACHED_SIGNAL_INFO, ANONYMOUS_COMP_INFO
	}

	/**
	 * Locates a declaration as a range, given by offset and length, within a file.
	 */
	public interface ILink {
		public IFile getFile();

		public int getOffset();

		public int getLength();
	}

	public Kind getKind();

	public IDisplayDesc getDisplayDesc();

	public String getDeprecatedDescription();

	public ILink getDeclaration();

}
