package com.alrarix.tools.ide.target.ui;

import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

/**
 * The images of the target UI, by key.
 */
public class TargetImages {

	public static final String IMAGE_TARGET = "IMAGE_TARGET"; //$NON-NLS-1$
	public static final String IMAGE_PROCESS = "IMAGE_PROCESS"; //$NON-NLS-1$
	public static final String IMAGE_THREAD = "IMAGE_THREAD"; //$NON-NLS-1$

	private static final Map<String, String> FILES = Map.of(IMAGE_TARGET, "/icons/target.gif", //$NON-NLS-1$
			IMAGE_PROCESS, "/icons/process.gif", IMAGE_THREAD, "/icons/thread.gif"); //$NON-NLS-1$ //$NON-NLS-2$

	/** @return the image's descriptor, or null for an unknown key */
	public static ImageDescriptor getImageDescriptor(String key) {
		String file = FILES.get(key);
		return file == null ? null : ImageDescriptor.createFromURL(TargetImages.class.getResource(file));
	}

	/** @return the shared image, or null for an unknown key; it must not be disposed */
	public static Image getImage(String key) {
		ImageRegistry registry = JFaceResources.getImageRegistry();
		// The class name is used as a prefix so these ids do not clash with others in the shared
		// JFace registry.
		String id = TargetImages.class.getName() + "." + key; //$NON-NLS-1$
		// The descriptor is put once, on first use. An unknown key is never put, so it returns
		// null every time.
		if (registry.getDescriptor(id) == null) {
			ImageDescriptor descriptor = getImageDescriptor(key);
			if (descriptor == null) {
				return null;
			}
			registry.put(id, descriptor);
		}
		// The registry makes the image on first get and owns it afterwards.
		return registry.get(id);
	}
}
