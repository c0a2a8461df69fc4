/*
 * Describes a Cascades project's layout: whether precompiled headers are used and which file holds
 * them, its source, asset, header and QML resources, and the configuration names and languages it
 * supports.
 */
package com.brarovia.tad.tools.qml.core.internal;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

public interface CascadesProjectConfiguration {

    public abstract boolean hasPrecompiledHeaders();

    public abstract IFile getPrecompiledHeadersFile();

    public abstract List<IResource> getSourceFolders();

    public abstract List<IResource> getAssetFolders();

    public abstract List<IResource> getSourceFiles();

    public abstract List<IResource> getHeaderFiles();

    public abstract List<IResource> getQmlFiles();

    public abstract List<String> getValidConfigurationNames();

    public abstract List<String> getSupportedLanguages();

}
