/*
 * Holds localized message strings for the refactoring changes, which pass them to NLS.bind to
 * build change labels and error statuses, for example the composite label bound with the
 * descriptor file's full path.
 */
package com.alrarix.tools.bbt.xml.internal.core.refactoring;

import org.eclipse.osgi.util.NLS;

/** Translations and messages specific to the <code>refactoring</code> package. */
public class Messages extends NLS {
	/**
	 * Base name of the properties bundle that the static initializer hands to
	 * NLS.initializeMessages.
	 */
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.internal.core.refactoring.messages"; //$NON-NLS-1$
	/**
	 * Each field is filled at class load from the bundle key with exactly the same name, so
	 * renaming a field needs the matching key renamed.
	 */
	public static String AssetChange_notFound;
	public static String AssetCreateChange_label;
	public static String AssetCreateChange_noConfig;
	public static String AssetDeleteChange_label;
	public static String AssetDeleteParticipant_name;
	public static String AssetDeleteParticipant_noResource;
	public static String AssetRefactoringBuilder_deleteName;
	public static String AssetRefactoringBuilder_moveName;
	public static String AssetRefactoringBuilder_renameName;
	public static String AssetMoveParticipant_name;
	public static String AssetMoveParticipant_noResource;
	public static String AssetRenameParticipant_name;
	public static String AssetRenameParticipant_noResource;
	public static String AssetSourcePathChange_label;
	public static String AssetTargetPathChange_label;
	public static String CompositeAppDescriptorChange_label;
	public static String CompositeAppDescriptorChange_load;
	public static String ImageCreateChange_label;
	public static String ImageDeleteChange_label;
	public static String ImageDeleteChange_notFound;
	/**
	 * Filled by NLS.bind with two arguments, the old path then the new path.
	 */
	public static String ImagePathChange_label;
	public static String ImagePathChange_notFound;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Never instantiated; callers read the static fields only.
	 */
	private Messages() {
	}
}
