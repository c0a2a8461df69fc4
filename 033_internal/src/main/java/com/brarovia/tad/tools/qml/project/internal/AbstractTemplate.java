package com.brarovia.tad.tools.qml.project.internal;

import com.alrarix.tools.ide.qde.managedbuilder.internal.core.templates.TemplateFile;
import com.alrarix.tools.utils.StringUtil;
import com.brarovia.tad.tools.qml.project.QMLProjectPlugin;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A template in a directory (a URL ending with a separator) with the file
 * <code>manifest.properties</code>, whose attributes are:
 * <ul>
 * <li><code>files</code>, <code>sources</code>, <code>assets</code>: the template's files that
 * are rendered to the project root, the source folder and the assets folder, with
 * <code>$(project)</code> and <code>$(safe_project)</code> replaced by the project's name and its
 * form as an identifier;</li>
 * <li><code>open.file</code>: the project-relative path of the file to open;</li>
 * <li><code>icon</code>: the template's application icon;</li>
 * <li><code>profile</code>, <code>launcher</code>: <code>true</code> when the project gets a
 * profiling configuration, and when its release build is started by the launcher;</li>
 * <li><code>libs</code>, <code>libs.nocode</code>, <code>path.includes</code>: lists that the
 * project engine reads.</li>
 * </ul>
 * Lists are separated by white space or commas.
 */
public abstract class AbstractTemplate implements IProjectTemplate {

	protected final Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Must end with a separator, because file names are appended to it as text. "…/basic/" +
	 * "manifest.properties" reads the right file; "…/basic" would not.
	 */
	protected final String directory;

	protected String iconUrlFragment;

	private final String name;

	private String description;

	private Properties manifest;

	protected AbstractTemplate(String name, String directory) {
		this.name = name;
		this.directory = directory;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIconUrlFragment(String iconUrlFragment) {
		this.iconUrlFragment = iconUrlFragment;
	}

	public void setManifest(Properties manifest) {
		this.manifest = manifest;
	}

	/** The manifest, read from the directory on the first call; empty when it cannot be read. */
	public Properties getManifest() {
		// Read once. If the read fails, the empty Properties stays cached and is not retried, so
		// every attribute takes its default. setManifest before the first call means nothing is
		// read.
		if (manifest == null) {
			manifest = new Properties();
			try (InputStream in = FileLocator.resolve(new URL(directory + "manifest.properties")).openStream()) { //$NON-NLS-1$
				manifest.load(in);
			} catch (Exception e) {
				logger.log(Level.WARNING, String.format("Cannot read the manifest of template '%s' in %s", name, directory), e); //$NON-NLS-1$
			}
		}
		return manifest;
	}

	public String getAttribute(String name, String defaultValue) {
		return getManifest().getProperty(name, defaultValue);
	}

	@Override
	public Iterable<String> getAttributeMany(String attribute) {
		List<String> result = new ArrayList<String>();
		// "a.qml, b.qml\n c" gives a.qml, b.qml and c. A leading separator or an unset attribute
		// gives empty pieces, which are skipped, so an unset list is empty.
		for (String next : getAttribute(attribute, "").split("[\\s,]+")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (!next.isEmpty()) {
				result.add(next);
			}
		}
		return result;
	}

	protected IPath getRoot() {
		return new Path(directory);
	}

	/** The URL of a file of the template. */
	public URL getResource(String path) throws CoreException {
		try {
			// Paths are relative to the template directory. A file that cannot be resolved is
			// logged and thrown as a CoreException.
			return FileLocator.resolve(new URL(getRoot().append(path).toString()));
		} catch (Exception e) {
			throw QMLProjectPlugin.error(String.format("Template '%s' has no file %s", name, path), e); //$NON-NLS-1$
		}
	}

	/** The icon that the template page shows, or <code>null</code>. */
	protected abstract URL getWizardIcon();

	@Override
	public ImageDescriptor getImageDescriptor() {
		// Without an icon fragment the subclass is never asked.
		URL icon = iconUrlFragment == null ? null : getWizardIcon();
		return icon == null ? null : ImageDescriptor.createFromURL(icon);
	}

	@Override
	public URL getApplicationIconFile() throws CoreException {
		// An unset icon gives null, but a set icon that cannot be resolved throws.
		String icon = getAttribute("icon", null); //$NON-NLS-1$
		return icon == null ? null : getResource(icon);
	}

	@Override
	public boolean isSupportedProfile() {
		// Only "true", in any case, turns this on. Any other value or an unset one gives false.
		return Boolean.parseBoolean(getAttribute("profile", "false")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean useCascadesLauncher() {
		return Boolean.parseBoolean(getAttribute("launcher", "false")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IFile render(IProject project, IProgressMonitor monitor, IFolder assetsFolder, IFolder srcFolder)
			throws CoreException {
		Map<String, String> variables = Map.of("project", project.getName(), //$NON-NLS-1$
				"safe_project", StringUtil.toValidJavaIdentifier(project.getName())); //$NON-NLS-1$
		// Three units, one per group, each reported even when its list is empty.
		SubMonitor progress = SubMonitor.convert(monitor, 3);
		// Root files first, then sources, then assets. A later group overwrites any earlier file
		// at the same path.
		renderAll(project, "files", variables); //$NON-NLS-1$
		progress.worked(1);
		renderAll(srcFolder, "sources", variables); //$NON-NLS-1$
		progress.worked(1);
		renderAll(assetsFolder, "assets", variables); //$NON-NLS-1$
		progress.worked(1);
		String open = getAttribute("open.file", null); //$NON-NLS-1$
		// Only a handle: the file is not checked to exist.
		return open == null ? null : project.getFile(open);
	}

	private void renderAll(IContainer container, String attribute, Map<String, String> variables) throws CoreException {
		for (String next : getAttributeMany(attribute)) {
			// Each entry names the file in the template directory and its path in the container.
			// An asset "qml/main.qml" reads the template's qml/main.qml and writes it under the
			// assets folder at qml/main.qml.
			TemplateFile.createWorkspaceFile(container.getProject(), container.getProjectRelativePath().append(next),
					getResource(next)).withVariables(variables).createFile();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
