/*
 * Holds the localized UI strings for the QML editor preference pages as public static fields,
 * which NLS fills from a properties bundle when the class loads. Each field name doubles as the
 * key looked up in that bundle.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import org.eclipse.osgi.util.NLS;

public final class PreferencesMessages extends NLS {
	/**
	 * Resolves to this package name plus ".PreferencesMessages", so the bundle sits beside this
	 * class.
	 */
	private static final String BUNDLE_NAME= PreferencesMessages.class.getPackage().getName() + ".PreferencesMessages";//NON-NLS-1//$NON-NLS-1$

	private PreferencesMessages() {
		// Do not instantiate
	}

	public static String QMLEditorPreferencePage_empty_input;
	public static String QMLEditorPreferencePage_invalid_input;
	
	public static String QMLEditorPreferencePage_hoverTab_title;
	
	// QMLEditorHoverConfigurationBlock
	public static String QMLEditorHoverConfigurationBlock_annotationRollover;
	public static String QMLEditorHoverConfigurationBlock_hoverPreferences;
	public static String QMLEditorHoverConfigurationBlock_keyModifier;
	public static String QMLEditorHoverConfigurationBlock_description;
	public static String QMLEditorHoverConfigurationBlock_modifierIsNotValid;
	public static String QMLEditorHoverConfigurationBlock_modifierIsNotValidForHover;
	public static String QMLEditorHoverConfigurationBlock_duplicateModifier;
	public static String QMLEditorHoverConfigurationBlock_nameColumnTitle;
	public static String QMLEditorHoverConfigurationBlock_modifierColumnTitle;
	public static String QMLEditorHoverConfigurationBlock_delimiter;
	public static String QMLEditorHoverConfigurationBlock_insertDelimiterAndModifierAndDelimiter;
	public static String QMLEditorHoverConfigurationBlock_insertModifierAndDelimiter;
	public static String QMLEditorHoverConfigurationBlock_insertDelimiterAndModifier;

	static {
		// Runs once at class load, so every field is populated before any caller reads it.
		NLS.initializeMessages(BUNDLE_NAME, PreferencesMessages.class);
	}
}
