package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLEditorHover;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.preferences.PreferenceConstants;

import java.util.StringTokenizer;
import java.util.function.Supplier;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;

/**
 * One of the QML editor's hovers, with the modifier keys it shows on. The preference
 * {@link PreferenceConstants#EDITOR_TEXT_HOVER_MODIFIERS} holds "id;modifiers;" per hover, a
 * leading "!" on the modifiers turning that hover off; for example
 * "com.brarovia.tad.tools.qml.core.QMLCombinedHover;;com.brarovia.tad.tools.qml.core.QMLDocumentHover;Shift;".
 * {@link PreferenceConstants#EDITOR_TEXT_HOVER_MODIFIER_MASKS} holds the same as "id;mask;".
 */
public class QMLEditorHoverDescriptor {

	/** Marks a hover that is turned off. */
	public static final String DISABLED_TAG = "!"; //$NON-NLS-1$
	public static final String VALUE_SEPARATOR = ";"; //$NON-NLS-1$
	private static final String NO_MODIFIER = "0"; //$NON-NLS-1$

	private final String id;
	private final String label;
	private final String description;
	private final Supplier<IQMLEditorHover> factory;
	private String modifierString = ""; //$NON-NLS-1$
	private int stateMask = SWT.NONE;
	private boolean enabled = true;

	private QMLEditorHoverDescriptor(String id, String label, String description, Supplier<IQMLEditorHover> factory) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.factory = factory;
	}

	/**
	 * The hovers, the combined one first, with the modifiers the preferences give them.
	 */
	public static QMLEditorHoverDescriptor[] getSortedHoverDescriptors() {
		return getSortedHoverDescriptors(QMLCorePlugin.getDefault().getPreferenceStore());
	}

	/**
	 * The hovers with the modifiers the given store gives them.
	 */
	public static QMLEditorHoverDescriptor[] getSortedHoverDescriptors(IPreferenceStore store) {
		// New descriptors are built on every call, so the preferences are read afresh each time.
		// The combined hover comes first.
		QMLEditorHoverDescriptor[] descriptors = {
				new QMLEditorHoverDescriptor(QMLCorePlugin.ID_QML_COMBINED_HOVER, "Combined Hover", //$NON-NLS-1$
						"Shows the first hover that has something to show", QMLCombinedHover::new), //$NON-NLS-1$
				new QMLEditorHoverDescriptor(QMLCorePlugin.ID_QML_DOCUMENT_HOVER, "Documentation", //$NON-NLS-1$
						"Shows the type and documentation of the hovered element", QMLDocumentHover::new) }; //$NON-NLS-1$
		String modifiers = store.getString(PreferenceConstants.EDITOR_TEXT_HOVER_MODIFIERS);
		String masks = store.getString(PreferenceConstants.EDITOR_TEXT_HOVER_MODIFIER_MASKS);
		for (QMLEditorHoverDescriptor descriptor : descriptors) {
			String modifier = valueOf(modifiers, descriptor.id);
			// A hover the preference does not name keeps its defaults: enabled, with no modifier.
			if (modifier == null) {
				continue;
			}
			descriptor.enabled = !modifier.startsWith(DISABLED_TAG);
			if (!descriptor.enabled) {
				modifier = modifier.substring(DISABLED_TAG.length());
			}
			// A stored "0" means no modifier, the same as an empty value.
			descriptor.modifierString = NO_MODIFIER.equals(modifier) ? "" : modifier; //$NON-NLS-1$
			descriptor.stateMask = computeStateMask(descriptor.modifierString);
			// computeStateMask gives -1 for unreadable names; the stored mask is used then, and no
			// modifier when that is missing or not a number.
			if (descriptor.stateMask == -1) {
				// unreadable modifiers: the stored mask, else no modifier
				String mask = valueOf(masks, descriptor.id);
				try {
					descriptor.stateMask = mask != null ? Integer.parseInt(mask) : SWT.NONE;
				} catch (NumberFormatException e) {
					descriptor.stateMask = SWT.NONE;
				}
			}
		}
		return descriptors;
	}

	/** @return the value stored for id in a "key;value;" list, or null */
	private static String valueOf(String list, String id) {
		// Separators come back as tokens, so an empty value can be seen. For example "a;;b;Shift;"
		// gives "" for a and "Shift" for b.
		StringTokenizer tokenizer = new StringTokenizer(list, VALUE_SEPARATOR, true);
		while (tokenizer.hasMoreTokens()) {
			String key = tokenizer.nextToken();
			// A stray separator, or a last key with nothing after it, is skipped.
			if (VALUE_SEPARATOR.equals(key) || !tokenizer.hasMoreTokens()) {
				continue;
			}
			tokenizer.nextToken(); // separator
			String value = ""; //$NON-NLS-1$
			if (tokenizer.hasMoreTokens()) {
				value = tokenizer.nextToken();
				if (VALUE_SEPARATOR.equals(value)) {
					value = ""; //$NON-NLS-1$
				} else if (tokenizer.hasMoreTokens()) {
					tokenizer.nextToken(); // separator
				}
			}
			if (id.equals(key)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * @return the SWT mask of modifier names such as "Ctrl + Shift", or -1 when a name is unknown
	 */
	public static int computeStateMask(String modifiers) {
		if (modifiers == null || modifiers.trim().length() == 0) {
			return SWT.NONE;
		}
		int mask = SWT.NONE;
		// Names may be separated by blanks, tabs, '+' or ','.
		StringTokenizer tokenizer = new StringTokenizer(modifiers, " \t+,"); //$NON-NLS-1$
		while (tokenizer.hasMoreTokens()) {
			int modifier = Action.findModifier(tokenizer.nextToken());
			// An unknown name, for which findModifier gives 0, or a repeated one such as
			// "Ctrl+Ctrl" makes the whole string unreadable.
			if (modifier == 0 || (mask & modifier) == modifier) {
				return -1;
			}
			mask |= modifier;
		}
		return mask;
	}

	public IQMLEditorHover getHover() {
		// Every call creates a new hover.
		return factory.get();
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getModifierString() {
		return modifierString;
	}

	public int getStateMask() {
		return stateMask;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
