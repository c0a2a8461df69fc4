package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import com.alrarix.tools.utils.BasicSettings;
import com.alrarix.tools.utils.ISettings;
import com.alrarix.tools.utils.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the export of an AIR native extension packages: the project, whose extension.xml declares
 * the extension's platforms, the build configurations whose shared library goes in for the device
 * and the simulator platform, the library SWC with the extension's ActionScript side, the AIR SDK,
 * and the extension file's folder (project-relative, empty for the project root) and base name.
 * The project's choices are kept between exports in the project's working location, in the
 * settings of the {@linkplain #setSettingsFactory(ISettings.Factory) settings factory}.
 */
public class ExportANEDescriptor {

	static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.ane.core"; //$NON-NLS-1$

	/** The extension's descriptor, at the project's root. */
	public static final String EXTENSION_XML = "extension.xml"; //$NON-NLS-1$

	public static final String ANE_EXTENSION = "ane"; //$NON-NLS-1$

	private ISettings.Factory<ISettings.Persistent> settingsFactory;
	private IProject project;
	/**
	 * Stands until a project is set. With no factory or project the choices live only in memory.
	 */
	private ISettings settings = new BasicSettings("export-ane"); //$NON-NLS-1$
	private ExtensionDescriptor extension = new ExtensionDescriptor();
	/**
	 * The AIR SDK is kept only in this descriptor; unlike the other choices it is not saved with
	 * the settings.
	 */
	private IPath airSDK = Path.EMPTY;

	public void setSettingsFactory(ISettings.Factory<ISettings.Persistent> factory) {
		this.settingsFactory = factory;
	}

	/** Switches to the project: reads its extension.xml and the choices of its last export. */
	public void setProject(IProject project) {
		this.project = project;
		settings = load();
		extension = ExtensionDescriptor.read(project == null ? null : project.getFile(EXTENSION_XML));
	}

	public IProject getProject() {
		return project;
	}

	public ExtensionDescriptor getExtensionDescriptor() {
		return extension;
	}

	/** Whether to build the configurations before the export; never when the workspace builds by itself. */
	public boolean isAutoBuild() {
		// An unset choice means build. An auto-building workspace always turns this off.
		return !isProjectAutoBuildEnabled() && (settings.get("auto-build") == null || settings.getBoolean("auto-build")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setAutoBuild(boolean autoBuild) {
		settings.put("auto-build", autoBuild); //$NON-NLS-1$
	}

	public boolean isProjectAutoBuildEnabled() {
		return project != null && project.getWorkspace().isAutoBuilding();
	}

	public IPath getContainerPath() {
		String value = settings.get("container-path"); //$NON-NLS-1$
		return value == null ? Path.EMPTY : new Path(value);
	}

	/** A blank path is the project root. */
	public void setContainerPath(String path) {
		// Saved in portable form with / separators; a blank path is stored as unset.
		settings.put("container-path", StringUtil.isBlank(path) ? null : new Path(path.trim()).toPortableString()); //$NON-NLS-1$
	}

	/** The extension file's name without its extension; the project's name until one is set. */
	public String getBaseName() {
		String value = settings.get("base-name"); //$NON-NLS-1$
		return value != null ? value : project == null ? "" : project.getName(); //$NON-NLS-1$
	}

	public void setBaseName(String baseName) {
		settings.put("base-name", StringUtil.preferNull(baseName)); //$NON-NLS-1$
	}

	/** The project-relative path of the extension file, or an empty path without a base name. */
	public IPath getOutputANEPath() {
		String baseName = getBaseName().trim();
		// For example, a container of "out" and a base name of "ext" give out/ext.ane. A blank
		// base name yields an empty path.
		return baseName.isEmpty() ? Path.EMPTY : getContainerPath().append(baseName).addFileExtension(ANE_EXTENSION);
	}

	public IPath getAIRSDK() {
		return airSDK;
	}

	public void setAIRSDK(String path) {
		airSDK = StringUtil.isBlank(path) ? Path.EMPTY : new Path(path.trim());
	}

	public IPath getSWC() {
		String value = settings.get("swc"); //$NON-NLS-1$
		return value == null ? Path.EMPTY : new Path(value);
	}

	public void setSWC(String path) {
		settings.put("swc", StringUtil.isBlank(path) ? null : path.trim()); //$NON-NLS-1$
	}

	/** The name of the build configuration packaged for the device platform, or null for none. */
	public String getDeviceConfiguration() {
		return settings.get("device-configuration"); //$NON-NLS-1$
	}

	public void setDeviceConfiguration(String name) {
		settings.put("device-configuration", StringUtil.preferNull(name)); //$NON-NLS-1$
	}

	/** The name of the build configuration packaged for the simulator platform, or null for none. */
	public String getSimulatorConfiguration() {
		return settings.get("simulator-configuration"); //$NON-NLS-1$
	}

	public void setSimulatorConfiguration(String name) {
		settings.put("simulator-configuration", StringUtil.preferNull(name)); //$NON-NLS-1$
	}

	/**
	 * Checks what the export needs, in order: a project with an extension.xml that declares a
	 * platform, a configuration for at least one platform, the AIR SDK folder and the SWC file.
	 */
	public IStatus validate() {
		// Only the first failing check is reported, in the order of the doc comment above.
		String error = null;
		if (project == null) {
			error = "No project is selected.";
		} else if (!extension.exists()) {
			error = NLS.bind("The project has no {0} file.", EXTENSION_XML);
		} else if (!extension.hasDevicePlatform() && !extension.hasSimulatorPlatform()) {
			error = NLS.bind("The {0} file declares no device or simulator platform.", EXTENSION_XML);
		} else if (getDeviceConfiguration() == null && getSimulatorConfiguration() == null) {
			error = "Select the build configuration of the device or the simulator.";
		} else if (airSDK.isEmpty() || !airSDK.toFile().isDirectory()) {
			error = "Select the folder of the AIR SDK.";
		} else if (getSWC().isEmpty() || !getSWC().toFile().isFile()) {
			error = "Select the library SWC of the extension.";
		}
		return error == null ? Status.OK_STATUS : new Status(IStatus.ERROR, PLUGIN_ID, error);
	}

	/** Keeps the project's choices for its next export. */
	public void save() throws CoreException {
		File file = getSettingsFile();
		// Saving does nothing when load() fell back to in-memory settings.
		if (file != null && settings instanceof ISettings.Persistent) {
			file.getParentFile().mkdirs();
			try (Writer out = new FileWriter(file)) {
				((ISettings.Persistent) settings).save(out);
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
			}
		}
	}

	private ISettings load() {
		File file = getSettingsFile();
		if (file == null) {
			return new BasicSettings("export-ane"); //$NON-NLS-1$
		}
		// Needs the factory, which getSettingsFile returning a file guarantees is set.
		ISettings.Persistent result = settingsFactory.create("export-ane"); //$NON-NLS-1$
		if (file.isFile()) {
			try (Reader in = new FileReader(file)) {
				result.load(in);
			} catch (IOException e) {
				// unreadable choices: the defaults
			}
		}
		return result;
	}

	private File getSettingsFile() {
		// No factory or no project means the settings have no file to load from or save to.
		IPath location = (project == null || settingsFactory == null) ? null : project.getWorkingLocation(PLUGIN_ID);
		return location == null ? null : location.append("exportANE.xml").toFile(); //$NON-NLS-1$
	}

	/**
	 * The platforms that an extension.xml declares (the name of each platform element) and the
	 * native library of each. A platform whose name ends in "-ARM" is the device's, one ending in
	 * "-x86" the simulator's.
	 */
	public static final class ExtensionDescriptor {
		private final Map<String, String> libraries = new LinkedHashMap<String, String>();
		private boolean exists;

		static ExtensionDescriptor read(IFile file) {
			ExtensionDescriptor result = new ExtensionDescriptor();
			if (file != null && file.exists()) {
				// Marked as existing before the parse, so an unparsable file counts as existing
				// but declaring no platform.
				result.exists = true;
				try (InputStream in = file.getContents(true)) {
					// getElementsByTagName finds platform elements at any depth, not just under
					// the root.
					NodeList platforms = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("platform"); //$NON-NLS-1$
					for (int i = 0; i < platforms.getLength(); i++) {
						Element platform = (Element) platforms.item(i);
						NodeList library = platform.getElementsByTagName("nativeLibrary"); //$NON-NLS-1$
						// A platform with no name attribute is keyed by an empty string. When two
						// platforms share a name, the later one replaces the earlier.
						result.libraries.put(platform.getAttribute("name"), //$NON-NLS-1$
								library.getLength() == 0 ? null : library.item(0).getTextContent().trim());
					}
				} catch (Exception e) {
					// an unreadable descriptor declares no platform
				}
			}
			return result;
		}

		public boolean exists() {
			return exists;
		}

		public boolean hasDevicePlatform() {
			return getDevicePlatform() != null;
		}

		public boolean hasSimulatorPlatform() {
			return getSimulatorPlatform() != null;
		}

		/** The name of the device platform, or null. */
		public String getDevicePlatform() {
			return find("-ARM"); //$NON-NLS-1$
		}

		/** The name of the simulator platform, or null. */
		public String getSimulatorPlatform() {
			return find("-x86"); //$NON-NLS-1$
		}

		/** The file name of the platform's native library, or null when it names none. */
		public String getNativeLibrary(String platform) {
			return libraries.get(platform);
		}

		private String find(String suffix) {
			// Returns the first matching platform in document order; the suffix match is
			// case-sensitive.
			for (String next : libraries.keySet()) {
				if (next.endsWith(suffix)) {
					return next;
				}
			}
			return null;
		}
	}
}
