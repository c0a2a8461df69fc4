package com.alrarix.tools.ide.bbt.internal.ane.packaging;

import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.utils.IOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Exports an AIR native extension: builds the chosen configurations when asked to or when their
 * library is missing, then writes the
 * extension file, a zip whose first entry is its stored mime type, with the SWC's catalog.xml and
 * library.swf at its root, the extension.xml under META-INF/ANE, and, per platform,
 * META-INF/ANE/&lt;platform&gt;/ with the SWC's library.swf and the configuration's shared library
 * under the name extension.xml gives it.
 */
public class ExportANEOperation implements IOperation {

	/**
	 * Written as US-ASCII, uncompressed, as the archive's first entry; ExportTest reads it back
	 * byte for byte.
	 */
	static final String MIME_TYPE = "application/vnd.adobe.air-native-extension-package+zip"; //$NON-NLS-1$

	private final ExportANEDescriptor model;
	/**
	 * Set only as the last step of execute, so a failed export leaves it as it was.
	 */
	private IFile aneFile;

	public ExportANEOperation(ExportANEDescriptor model) {
		this.model = model;
	}

	/** The extension file written, or null before the export succeeds. */
	public IFile getANEFile() {
		return aneFile;
	}

	@Override
	public void execute(IProgressMonitor progress) throws CoreException {
		// Errors stop the export before anything is saved or built; warnings let it go on.
		IStatus valid = model.validate();
		if (valid.getSeverity() >= IStatus.ERROR) {
			throw new CoreException(valid);
		}
		IProject project = model.getProject();
		ExportANEDescriptor.ExtensionDescriptor extension = model.getExtensionDescriptor();
		// platform name -> configuration name
		Map<String, String> platforms = new LinkedHashMap<String, String>();
		// Device first, then simulator: this order becomes the order of the platform folders in
		// the archive. A platform without a chosen configuration is left out, and a simulator
		// platform with the device's name replaces the device's configuration.
		if (extension.hasDevicePlatform() && model.getDeviceConfiguration() != null) {
			platforms.put(extension.getDevicePlatform(), model.getDeviceConfiguration());
		}
		if (extension.hasSimulatorPlatform() && model.getSimulatorConfiguration() != null) {
			platforms.put(extension.getSimulatorPlatform(), model.getSimulatorConfiguration());
		}
		// One tick per platform's build, one for writing the archive and one for the refresh; two
		// platforms make four.
		SubMonitor monitor = SubMonitor.convert(progress, "Export AIR Native Extension", platforms.size() + 2);
		model.save();

		Map<String, File> libraries = new LinkedHashMap<String, File>();
		for (Map.Entry<String, String> next : platforms.entrySet()) {
			IConfiguration config = getConfiguration(project, next.getValue());
			File library = MBSUtil.getBuildOutputDir(config).append(MBSUtil.getResolvedOutputBinaryName(config)).toFile();
			// a configuration is built when asked to, or when its library is missing
			if (model.isAutoBuild() || !library.isFile()) {
				build(project, config, monitor.split(1));
			} else {
				monitor.worked(1);
			}
			// Checked again after the build, since a build with errors reports them as problems
			// rather than throwing.
			if (!library.isFile()) {
				throw new CoreException(error(NLS.bind("The library {0} of configuration {1} has not been built.", library, next.getValue()), null));
			}
			libraries.put(next.getKey(), library);
		}

		IPath path = model.getOutputANEPath();
		// A path of one segment names a file at the project's root; otherwise its folders are
		// created first.
		IContainer container = path.segmentCount() > 1 ? project.getFolder(path.removeLastSegments(1)) : project;
		ensureContainer(container);
		IFile file = project.getFile(path);
		try {
			// The archive is written through the file system, so the workspace learns of it only
			// from the refresh below.
			write(file.getLocation().toFile(), project.getFile(ExportANEDescriptor.EXTENSION_XML).getLocation().toFile(),
					model.getSWC().toFile(), libraries, extension);
		} catch (IOException e) {
			throw new CoreException(error(NLS.bind("Could not write {0}: {1}", path, e.getMessage()), e));
		}
		monitor.worked(1);
		// Depth one is enough: the folders were created through the workspace, and only the new
		// file is unknown to it.
		container.refreshLocal(IResource.DEPTH_ONE, monitor.split(1));
		aneFile = file;
	}

	/**
	 * Writes the archive. The SWC is opened and checked for library.swf before the output is
	 * opened, so a SWC without it fails with the earlier extension file untouched.
	 */
	private static void write(File ane, File descriptor, File swc, Map<String, File> libraries,
			ExportANEDescriptor.ExtensionDescriptor extension) throws IOException {
		try (ZipFile library = new ZipFile(swc)) {
			ZipEntry swf = library.getEntry("library.swf"); //$NON-NLS-1$
			if (swf == null) {
				throw new IOException(NLS.bind("{0} holds no library.swf", swc));
			}
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ane))) {
				byte[] mimeType = MIME_TYPE.getBytes(StandardCharsets.US_ASCII);
				ZipEntry entry = new ZipEntry("mimetype"); //$NON-NLS-1$
				// A stored entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream refuses it; the compressed size then defaults to the size.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(mimeType.length);
				CRC32 crc = new CRC32();
				crc.update(mimeType);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(mimeType);
				// Both go to the root when the SWC has them; library.swf is always there, as
				// checked above.
				for (String name : new String[] {"catalog.xml", "library.swf"}) { //$NON-NLS-1$ //$NON-NLS-2$
					ZipEntry from = library.getEntry(name);
					if (from != null) {
						copy(library.getInputStream(from), name, out);
					}
				}
				out.putNextEntry(new ZipEntry("META-INF/ANE/extension.xml")); //$NON-NLS-1$
				out.write(Files.readAllBytes(descriptor.toPath()));
				for (Map.Entry<String, File> next : libraries.entrySet()) {
					String folder = "META-INF/ANE/" + next.getKey() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
					// Each platform folder gets its own copy of library.swf, read anew from the
					// SWC.
					copy(library.getInputStream(swf), folder + "library.swf", out); //$NON-NLS-1$
					String name = extension.getNativeLibrary(next.getKey());
					// The native library takes the name extension.xml gives the platform, else the
					// built file's own name; in ExportTest, libext.so is stored as
					// libNativeExtension.so.
					copy(Files.newInputStream(next.getValue().toPath()), folder + (name == null ? next.getValue().getName() : name), out);
				}
			}
		}
	}

	/**
	 * Closes in once the entry is written, even when writing fails; out stays open, and the next
	 * putNextEntry closes this entry.
	 */
	private static void copy(InputStream in, String name, ZipOutputStream out) throws IOException {
		try (InputStream from = in) {
			out.putNextEntry(new ZipEntry(name));
			from.transferTo((OutputStream) out);
		}
	}

	/**
	 * Looks the configuration up by name in the project's CDT description; a project without one,
	 * or a name it doesn't hold, fails with a CoreException.
	 */
	private static IConfiguration getConfiguration(IProject project, String name) throws CoreException {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, false);
		ICConfigurationDescription config = description == null ? null : description.getConfigurationByName(name);
		IConfiguration result = config == null ? null : ManagedBuildManager.getConfigurationForDescription(config);
		if (result == null) {
			throw new CoreException(error(NLS.bind("The project has no build configuration {0}.", name), null));
		}
		return result;
	}

	/** Runs the managed-build builder on the configuration, whether or not it is the active one. */
	private static void build(IProject project, IConfiguration config, IProgressMonitor monitor) throws CoreException {
		Map<String, String> args = new HashMap<String, String>();
		// A full build, so the library is rebuilt even when one already exists.
		args.put(CommonBuilder.ARG_CONFIGURATION_ID, ManagedBuildManager.getDescriptionForConfiguration(config).getId());
		project.build(IncrementalProjectBuilder.FULL_BUILD, CommonBuilder.BUILDER_ID, args, monitor);
	}

	/**
	 * Creates the missing folders from the top down, since a folder can only be created under an
	 * existing parent.
	 */
	private static void ensureContainer(IContainer container) throws CoreException {
		if (!container.exists()) {
			ensureContainer(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	private static IStatus error(String message, Throwable e) {
		return new Status(IStatus.ERROR, ExportANEDescriptor.PLUGIN_ID, message, e);
	}
}
