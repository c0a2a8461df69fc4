package com.brarovia.tad.tools.qml.core.internal.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLEditorHoverDescriptor;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/** The hover modifiers the preferences hold, and the pages' working copy of the preferences. */
class QmlPreferencesTest {

	@Test
	void hoversFollowTheirStoredModifiers() {
		PreferenceStore store = new PreferenceStore();
		// Entries are an id then its modifiers, each ended by ";". "0" means no modifier, and a
		// leading "!" turns the hover off.
		store.setValue(PreferenceConstants.EDITOR_TEXT_HOVER_MODIFIERS,
				"com.brarovia.tad.tools.qml.core.QMLCombinedHover;!0;com.brarovia.tad.tools.qml.core.QMLDocumentHover;Ctrl + Shift;");
		QMLEditorHoverDescriptor[] hovers = QMLEditorHoverDescriptor.getSortedHoverDescriptors(store);
		assertFalse(hovers[0].isEnabled());
		assertEquals(SWT.NONE, hovers[0].getStateMask());
		assertTrue(hovers[1].isEnabled());
		assertEquals(SWT.CTRL | SWT.SHIFT, hovers[1].getStateMask());
		// A modifier named twice is rejected with -1.
		assertEquals(-1, QMLEditorHoverDescriptor.computeStateMask("Shift+Shift"));
	}

	@Test
	void pagesChangeTheirPreferencesOnlyWhenAccepted() {
		PreferenceStore plugin = new PreferenceStore();
		plugin.setDefault(PreferenceConstants.PREF_KEYWORD_FONT, SWT.BOLD);
		OverlayPreferenceStore page = new OverlayPreferenceStore(plugin, new OverlayPreferenceStore.OverlayKey[] {
				new OverlayPreferenceStore.OverlayKey(OverlayPreferenceStore.INT, PreferenceConstants.PREF_KEYWORD_FONT) });
		page.load();
		page.setValue(PreferenceConstants.PREF_KEYWORD_FONT, SWT.ITALIC);
		// Keys outside the overlay keys are not kept, as the contains check below shows.
		page.setValue("not.overlaid", 3);
		// Until propagate, changes stay in the page's copy.
		assertEquals(SWT.BOLD, plugin.getInt(PreferenceConstants.PREF_KEYWORD_FONT));
		page.propagate();
		assertEquals(SWT.ITALIC, plugin.getInt(PreferenceConstants.PREF_KEYWORD_FONT));
		assertFalse(page.contains("not.overlaid"));
		// Defaults come from the underlying store, so the bold default returns.
		page.loadDefaults();
		assertEquals(SWT.BOLD, page.getInt(PreferenceConstants.PREF_KEYWORD_FONT));
	}
}
