/*
 * Registers default values in the plugin preference store for the QML editor's syntax colours,
 * font styles, folding options, error handling, bracket matching and identifier whitelist.
 * setDefault only supplies the value used while the user has stored none, so running this again
 * does not overwrite user choices. Colours are stored as text produced by
 * StringConverter.asString, and font styles as the decimal form of SWT style constants.
 */
package com.brarovia.tad.tools.qml.core.internal.preferences;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Class used to initialize default preference values.
 *  
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store= QMLCorePlugin.getDefault().getPreferenceStore();

		// One RGB variable is reused; each value is converted to a string as soon as it is set, so
		// later reassignments do not affect keys already set.
		RGB defaultRGB= null;

		defaultRGB= new RGB(63, 127, 95);
		// StringConverter.asString writes the components comma-separated, so this default is
		// stored as "63,127,95".
		store.setDefault(PreferenceConstants.PREF_COMMENT_COLOR, StringConverter.asString(defaultRGB));

		defaultRGB= new RGB(255, 0, 0);
		store.setDefault(PreferenceConstants.PREF_ERROR_COLOR, StringConverter.asString(defaultRGB));

		// Black is shared by seven keys: others, whitespace, brace, operator, number, signal and
		// function.
		defaultRGB= new RGB(0, 0, 0);
		store.setDefault(PreferenceConstants.PREF_OTHERS_COLOR, StringConverter.asString(defaultRGB));
		store.setDefault(PreferenceConstants.PREF_WHITSPACE_COLOR, StringConverter.asString(defaultRGB));
		store.setDefault(PreferenceConstants.PREF_BRACE_COLOR, StringConverter.asString(defaultRGB));
		store.setDefault(PreferenceConstants.PREF_OPERATOR_COLOR, StringConverter.asString(defaultRGB));
		store.setDefault(PreferenceConstants.PREF_NUMBER_COLOR, StringConverter.asString(defaultRGB));
		store.setDefault(PreferenceConstants.PREF_SIGNAL_COLOR, StringConverter.asString(defaultRGB));
		store.setDefault(PreferenceConstants.PREF_FUNCTION_COLOR, StringConverter.asString(defaultRGB));

		defaultRGB= new RGB(127, 0, 85);
		store.setDefault(PreferenceConstants.PREF_KEYWORD_COLOR, StringConverter.asString(defaultRGB));
		
		defaultRGB= new RGB(42, 0, 255);
		store.setDefault(PreferenceConstants.PREF_STRING_COLOR, StringConverter.asString(defaultRGB));
		
		// Objects and types share the same green default.
		defaultRGB= new RGB(0, 80, 50);
		store.setDefault(PreferenceConstants.PREF_OBJECT_COLOR, StringConverter.asString(defaultRGB));
		store.setDefault(PreferenceConstants.PREF_TYPE_COLOR, StringConverter.asString(defaultRGB));
		
		defaultRGB= new RGB(0, 0, 192);
		store.setDefault(PreferenceConstants.PREF_MEMBER_COLOR, StringConverter.asString(defaultRGB));
		
		defaultRGB= new RGB(100, 40, 128);
		store.setDefault(PreferenceConstants.PREF_INVOCATION_COLOR, StringConverter.asString(defaultRGB));
		
		//Font
		store.setDefault(PreferenceConstants.PREF_COMMENT_FONT, String.valueOf(SWT.NORMAL));
		// SWT.NORMAL is 0, so each plain-style key defaults to the string "0"; the bold keys below
		// get "1" from SWT.BOLD.
		store.setDefault(PreferenceConstants.PREF_ERROR_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_OTHERS_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_WHITSPACE_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_BRACE_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_OPERATOR_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_NUMBER_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_STRING_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_OBJECT_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_TYPE_FONT, String.valueOf(SWT.NORMAL));
		store.setDefault(PreferenceConstants.PREF_MEMBER_FONT, String.valueOf(SWT.NORMAL));
		
		// Keywords, functions, signals and invocations are the only elements bold by default.
		store.setDefault(PreferenceConstants.PREF_KEYWORD_FONT, String.valueOf(SWT.BOLD));
		store.setDefault(PreferenceConstants.PREF_FUNCTION_FONT, String.valueOf(SWT.BOLD));
		store.setDefault(PreferenceConstants.PREF_SIGNAL_FONT, String.valueOf(SWT.BOLD));
		store.setDefault(PreferenceConstants.PREF_INVOCATION_FONT, String.valueOf(SWT.BOLD));
		
		// Folding support
		store.setDefault(PreferenceConstants.PREF_ENABLE_CODE_FOLDING, true);
		
		// With folding on, only header comments start folded; comments, non-root objects and
		// functions start expanded.
		store.setDefault(PreferenceConstants.PREF_INITIAL_FOLD_HEADER_COMMENT, true);
		store.setDefault(PreferenceConstants.PREF_INITIAL_FOLD_COMMENT, false);
		store.setDefault(PreferenceConstants.PREF_INITIAL_FOLD_OBJECT, false);
		store.setDefault(PreferenceConstants.PREF_INITIAL_FOLD_FUNCTION, false);
		
		// Semantic Error Support
		store.setDefault(PreferenceConstants.EDITOR_EVALUTE_TEMPORARY_PROBLEMS, true);
		
		// matching brackets feature
		store.setDefault("matchingBrackets", true);
		// Written directly in the same "r,g,b" form that StringConverter produces for the other
		// colours.
		store.setDefault("matchingBracketsColor", "128,128,128"); // grey
		
		// An empty string means an empty whitelist; the property page splits on ',' only when the
		// value is non-empty.
		store.setDefault(PreferenceConstants.PREF_WHITELIST_IDENTIFIERS, ""); //$NON-NLS-1$
	}
	
	
}
