/*
 * Eclipse bundle activator that keeps a static reference to the running instance between start and
 * stop and lazily builds a composite folder icon for the view nodes. It also offers static helpers
 * that turn a message, severity and throwable into an IStatus and write it to the bundle's log.
 * Every logging helper reaches the log through getDefault(), so it can only be used while the
 * bundle is started.
 */
package com.alrarix.tools.ide.bbt.target.fsys.internal.ui;

import com.alrarix.tools.utils.ui.images.OverlayIcon;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class BBTFsysUIPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.alrarix.tools.ide.bbt.target.fsys.ui"; //$NON-NLS-1$

	// The shared instance
	private static BBTFsysUIPlugin plugin;
	
	/**
	 * Cached folder icon. It stays null until the first call to getBBFolderImageDescriptor and is
	 * then reused.
	 */
	private ImageDescriptor bbFolder;
	
	/**
	 * The constructor
	 */
	public BBTFsysUIPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The instance is published only after the base class has started, so getDefault never
		// hands out a bundle that has not started.
		super.start(context);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before the base class stops, so getDefault returns null while
		// the bundle shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static BBTFsysUIPlugin getDefault() {
		return plugin;
	}
	
	public ImageDescriptor getBBFolderImageDescriptor() {
		// Built on the first request from two images: the second is laid over the standard folder
		// image from org.eclipse.ui. Later calls return the same descriptor.
		if (bbFolder == null) {
			bbFolder = new OverlayIcon(
					imageDescriptorFromPlugin("org.eclipse.ui", "$nl$/icons/full/obj16/fldr_obj.png"), //$NON-NLS-1$ //$NON-NLS-2$
					imageDescriptorFromPlugin("com.alrarix.tools.bbt.ui", "$nl$/icons/full/ovr16/bb.gif"), //$NON-NLS-1$ //$NON-NLS-2$
					0);		
		}
		return bbFolder;
	}

	//========================================================================
	// Canned utils for logging...
	//========================================================================

	public static IStatus status(int severity, String message, Throwable t) {
		IStatus status;
		// A CoreException already carries a status. If its severity matches the requested one,
		// that status is wrapped under the new message. Otherwise both become children: for
		// example, ERROR requested with a WARNING status gives a MultiStatus of [ERROR with t,
		// WARNING], and per MultiStatus its severity is the higher one, ERROR.
		if (t instanceof CoreException) {
			final IStatus result = ((CoreException)t).getStatus();
			if (result.getSeverity() == severity) {
				// Embed.
				status = new MultiStatus(PLUGIN_ID, -1, 
						new IStatus[] { result }, message, t);
			} else {
				// Make composite
				IStatus s1 = new Status(severity, PLUGIN_ID, -1, message, t);
				status = new MultiStatus(PLUGIN_ID, -1, 
						new IStatus[] { s1, result }, message, null);
			}
		} else {
			// Any other throwable, including null, goes into a single plain Status. Every status
			// built here uses code -1.
			status = new Status(severity, PLUGIN_ID, -1, message, t);
		}
		return status;
	}
	
	/**
	 * All log entry points need getDefault() to be non-null, which holds only between start and
	 * stop.
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}
	
	public static void log(int severity, String message, Throwable t) {
		getDefault().getLog().log(status(severity, message, t));
	}
	
	/**
	 * Shorthands that fix the severity and build the status through status().
	 */
	public static void error(String message, Throwable t) {
		getDefault().getLog().log(status(IStatus.ERROR, message, t));		
	}
	public static void warning(String message, Throwable t) {
		getDefault().getLog().log(status(IStatus.WARNING, message, t));		
	}
}
