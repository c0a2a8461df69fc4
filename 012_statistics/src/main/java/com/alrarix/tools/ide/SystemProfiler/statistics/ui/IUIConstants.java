/*
 * Pairs of string constants for the statistics UI icons. Each KEY_ value is the lookup key under
 * which the plugin registers an image. The matching value is the icon file name that the plugin
 * loads from its bundle's icons folder.
 */
package com.alrarix.tools.ide.SystemProfiler.statistics.ui;

public interface IUIConstants {
	
	public static final String IMAGE_DIR = ""; //$NON-NLS-1$
	
	/**
	 * Each KEY_ string must differ from the others, because all of them go into one image
	 * registry, where a key holds only one image.
	 */
	public static final String KEY_REFRESH_IMAGE = "REFRESH"; //$NON-NLS-1$
	public static final String REFRESH_IMAGE = "refresh.gif"; //$NON-NLS-1$
	
	public static final String KEY_CONDITION_IMAGE = "CONDITION"; //$NON-NLS-1$
	public static final String CONDITION_IMAGE = "condition.gif"; //$NON-NLS-1$
	
	public static final String KEY_SELECTION_IMAGE = "SELECTION"; //$NON-NLS-1$
	public static final String SELECTION_IMAGE = "toggleselection.gif"; //$NON-NLS-1$

	public static final String KEY_SELECTED_TIME_RANGE = "TIMESELECTION"; //$NON-NLS-1$
	public static final String SELECTED_TIME_RANGE = "selectedtime.gif"; //$NON-NLS-1$
	
	public static final String KEY_GOTOMIN_IMAGE = "GOTOMIN"; //$NON-NLS-1$
	public static final String GOTOMIN_IMAGE = "gotomin.png"; //$NON-NLS-1$
	
	public static final String KEY_GOTOMAX_IMAGE = "GOTOMAX"; //$NON-NLS-1$
	public static final String GOTOMAX_IMAGE = "gotomax.png"; //$NON-NLS-1$
	
	public static final String KEY_IGNORE_IDLE_IMAGE = "IGNOREIDLE"; //$NON-NLS-1$
	public static final String IGNORE_IDLE_IMAGE = "idle.gif"; //$NON-NLS-1$
	
}
