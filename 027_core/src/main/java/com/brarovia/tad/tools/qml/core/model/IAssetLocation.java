/*
 * Describes where a component's asset lives: its kind, workspace file and URI.
 */
package com.brarovia.tad.tools.qml.core.model;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public interface IAssetLocation {

	public enum Type {
		QML_FILE, IMAGE, NO_ASSET
	}

	public Type getAssetType();

	public IFile getFile();

	public URI getAssetURI();

}
