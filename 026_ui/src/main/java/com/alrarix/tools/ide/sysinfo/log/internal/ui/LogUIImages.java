/*
 * Gives named access to the log UI's icons through one static image registry. The registry is
 * built on first use, with one descriptor per key, each pointing at a file found inside this
 * plug-in's bundle. Because it is created on the workbench display, the first call needs a running
 * workbench.
 */
package com.alrarix.tools.ide.sysinfo.log.internal.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.PlatformUI;

public class LogUIImages {

    private static ImageRegistry imageRegistry = null;

	private static final String OBJECT = "obj16/"; //$NON-NLS-1$

	public static Image getImage(String name) {
		// Unknown keys get null from the registry.
		return getImageRegistry().get(name);
	}

	public static ImageData getImageData(String name) {
		return getImageDescriptor(name).getImageData();
	}

	public static ImageDescriptor getImageDescriptor(String name) {
		return getImageRegistry().getDescriptor(name);
	}

	private static ImageRegistry getImageRegistry() {
        // The registry is built only on first access, so later calls reuse the same images.
        if (imageRegistry == null)
            initImageRegistry();
        return imageRegistry;
    }

	private static ImageDescriptor create(String path) {
		return ImageDescriptor.createFromURL(makeImageURL(path));
	}

	private static void manage(ImageRegistry reg, String registry_name, String path) {
		reg.put(registry_name, create(path));
	}

	private static URL makeImageURL(String iconpath) {
		// For "obj16/log_file.gif" this yields "$nl$/icons/obj16/log_file.gif". The $nl$ segment
		// lets FileLocator look in locale-specific folders first.
		final String path = new StringBuilder("$nl$/icons/").append(iconpath).toString(); //$NON-NLS-1$
		return FileLocator.find(SysinfoLogUIPlugin.getDefault().getBundle(), new Path(path), null);
	}

	private static void initImageRegistry() {
		if (imageRegistry == null) {
			// Tying the registry to the display lets it release its images when the display is
			// disposed.
			imageRegistry = new ImageRegistry(PlatformUI.getWorkbench().getDisplay());

		    // objects
			// Resource object
			// (16x16)
			manage(imageRegistry, ISysinfoLogUIConstants.IMG_OBJ_LOG_CONFIG, OBJECT + "log_config.gif");
			manage(imageRegistry, ISysinfoLogUIConstants.IMG_OBJ_LOG_FILE, OBJECT + "log_file.gif");
		}
	}

}
