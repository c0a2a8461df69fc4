/*
 * Writes custom locale definitions into the "custom-locales" preference node and flushes them.
 * Each op carries one locale/name pair. When it is merged into a queue that already holds another
 * op of this class, it hands its pair to that op and returns null in place of itself, so several
 * additions can share one write and flush.
 */
package com.alrarix.tools.bbt.xml.core.localization;

import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;
import com.alrarix.tools.utils.IOperation;
import com.alrarix.tools.utils.collect.Iterables2;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Updates the preference node for custom localizations.
 */
class LocalizationUpdateOp implements IOperation.Mergeable {

	final ILocalizationManager.Impl owner;
	private final String locale;
	private final String name;
	/**
	 * Pairs taken over from merged ops. This stays null until the first merge, so an op that is
	 * never merged allocates no map.
	 */
	private Map<String, String> additionalLocales;

	LocalizationUpdateOp(ILocalizationManager.Impl owner, String locale, String name) {
		this.owner = owner;
		this.locale = locale;
		this.name = name;
	}

	private void addLocale(String locale, String name) {
		if (additionalLocales == null)
			additionalLocales = Maps.newHashMap();
		additionalLocales.put(locale, name);
	}

	@Override
	public void execute(IProgressMonitor monitor) throws CoreException {
		final Preferences prefs = BBTXMLCorePlugin.getDefault()
				.getPreferenceStore()
				.node("custom-locales");
		try {
			// The op's own pair is written first and merged pairs after it, so a merged pair with
			// the same locale key replaces the op's own value.
			prefs.put(locale, name);
			if (additionalLocales != null)
				for (final Map.Entry<String, String> next : additionalLocales.entrySet())
					prefs.put(next.getKey(), next.getValue());
			// The flush pushes the puts to the backing store; without it they are only changed in
			// the in-memory node.
			prefs.flush();
		} catch (final BackingStoreException e) {
			BBTXMLCorePlugin.error("Failed to load custom locale definitions.", e);
		}
	}

	@Override
	public IOperation merge(Iterable<? extends IOperation> queue) {
		IOperation result = this;
		final LocalizationUpdateOp other = Iterables2.any(queue,
				LocalizationUpdateOp.class);
		// Iterables2.any picks an op of this class from the queue. This op's pair moves into it,
		// and null is returned instead of this op.
		if (other != null) {
			other.addLocale(locale, name);
			result = null;
		}
		return result;
	}

}
