/*
 * Lazily builds one context type registry, holding the single QML code template context type, and
 * one template store backed by the plugin's preference store, then keeps both in static fields.
 * getTemplateStore calls getContextTypeRegistry, so the registry always exists before the store is
 * built. Both getters are synchronized on the class, so concurrent first calls still create only
 * one instance of each.
 */
package com.brarovia.tad.tools.qml.core.codetemplates;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;

/**
 * QML code template registry.
 *
 */
public class QMLCodeTemplateRegistry {
	public static final String ID_CODE_TEMPLATE_CONTEXT_TYPE = "com.brarovia.tad.tools.qml.core.codetemplates.contentType"; //$NON-NLS-1$

	private static TemplateStore store;

	private static ContributionContextTypeRegistry registry;

	/**
	 * The template argument is ignored, so every template gets the same icon.
	 */
	public static Image getImage(Template template) {
		return QMLCorePlugin.getImage("icons/codetemplate.png"); //$NON-NLS-1$
	}

	public static IPreferenceStore getPreferenceStore() {
		return QMLCorePlugin.getDefault().getPreferenceStore();
	}

	public static synchronized TemplateStore getTemplateStore() {
		if (store == null) {
			// The third argument is the preference key under which user-edited templates are saved
			// and read back.
			store = new ContributionTemplateStore(QMLCodeTemplateRegistry.getContextTypeRegistry(),
					getPreferenceStore(), "com.brarovia.tad.tools.qml.core.internal.codetemplates.QMLCustomCodeTemplate"); //$NON-NLS-1$

			try {
				store.load();
			} catch (IOException e) {
				// The IOException from load is wrapped unchecked, so callers need no throws
				// clause.
				throw new RuntimeException(e);
			}
		}
		return store;
	}

	public static synchronized ContextTypeRegistry getContextTypeRegistry() {
		if (registry == null) {
			registry = new ContributionContextTypeRegistry();
			registry.addContextType(ID_CODE_TEMPLATE_CONTEXT_TYPE);
		}
		return registry;
	}
}
