/*
 * Eclipse UI plugin activator that keeps its running instance in a static field for getDefault and
 * fills the image registry with the icons named in IUIConstants. The constructor sets that field
 * and stop clears it, so getDefault returns null before construction and after stop.
 * AbstractUIPlugin calls initializeImageRegistry when the registry is first requested. It pairs
 * each key with a descriptor built from a locale-aware icons path inside the bundle.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class SPStatsUIPlugin extends AbstractUIPlugin {

	private static SPStatsUIPlugin plugin;
	
	/**A plugin reference
	 *
	 */
	public SPStatsUIPlugin() {
		super();
		plugin = this;
	}
	
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}
	
	public static SPStatsUIPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Unlike the registry icons, this resolves path directly against the bundle with the given id,
	 * with no $nl$/icons/ prefix, so callers pass the full path inside the bundle.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.alrarix.tools.ide.SystemProfiler.statistics.ui", path);
	}
	
	private ImageDescriptor create(String name){
		return ImageDescriptor.createFromURL(makeImageURL(name));
	}
	
	private void manage(ImageRegistry reg, String key, String iconpath){  
		ImageDescriptor id = create(iconpath);
		reg.put(key,id);
	}
	
	private URL makeImageURL(String iconpath) {
		// The $nl$ segment lets FileLocator look for a locale-specific copy first; for example,
		// refresh.gif becomes $nl$/icons/refresh.gif, and find returns null if no such file
		// exists.
		String path = "$nl$/icons/"+iconpath; //$NON-NLS-1$
		return FileLocator.find(getBundle(), new Path(path), null);
	}

	protected void initializeImageRegistry(ImageRegistry reg) {
		manage(reg,IUIConstants.KEY_REFRESH_IMAGE,IUIConstants.REFRESH_IMAGE);

		manage(reg,IUIConstants.KEY_CONDITION_IMAGE,IUIConstants.CONDITION_IMAGE);
		manage(reg,IUIConstants.KEY_SELECTION_IMAGE,IUIConstants.SELECTION_IMAGE);
		manage(reg,IUIConstants.KEY_SELECTED_TIME_RANGE,IUIConstants.SELECTED_TIME_RANGE);

		manage(reg,IUIConstants.KEY_GOTOMAX_IMAGE,IUIConstants.GOTOMAX_IMAGE);
		manage(reg,IUIConstants.KEY_GOTOMIN_IMAGE,IUIConstants.GOTOMIN_IMAGE);
		manage(reg,IUIConstants.KEY_IGNORE_IDLE_IMAGE,IUIConstants.IGNORE_IDLE_IMAGE);
	}
}
