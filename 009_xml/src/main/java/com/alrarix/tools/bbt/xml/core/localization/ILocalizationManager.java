package com.alrarix.tools.bbt.xml.core.localization;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorValidator;
import com.alrarix.tools.bbt.internal.core.localization.SupportedLocales;
import com.alrarix.tools.bbt.xml.internal.core.BBTXMLCorePlugin;
import com.alrarix.tools.utils.DispatchQueue;
import com.alrarix.tools.utils.StringUtil;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Manages the known locales in BBT, both built-in and user-defined.
 */
public interface ILocalizationManager {

	public static final ILocalizationManager INSTANCE = new Impl();

	/**
	 * Returns a locale string in the canonical format.
	 *
	 * @param locale
	 */
	public String normalize(String locale);

	/**
	 * Returns the built-in supported locales of BBT
	 */
	public Map<String, String> getSupportedLocales();

	/**
	 * Returns the custom locales defined by the user.
	 */
	public Map<String, String> getCustomLocales();

	/**
	 * Validates a locale string.
	 *
	 * @param locale
	 */
	public IStatus validateLocale(String locale);

	/**
	 * Adds a new custom locale to BBT.
	 *
	 * @param locale
	 * @param name
	 */
	public void addCustomLocale(String locale, String name);

	/**
	 * Returns the name for a locale (built-in or custom)
	 *
	 * @param locale
	 */
	public String getLocaleName(String locale);

	/**
	 * Returns the name for a locale (built-in or custom)
	 *
	 * @param locale
	 */
	public String getLocaleName(String locale, boolean create);

	/**
	 * Whether a locale is not a built-in one (it may or may not be a known
	 * custom one)
	 *
	 * @param locale
	 */
	public boolean isCustomLocale(String locale);

	/**
	 * Whether a locale is known to BBT
	 *
	 * @param locale
	 */
	public boolean exists(String locale);

	public static class Impl implements ILocalizationManager {

		private static final String CUSTOM_LOCALES_NODE = "custom-locales";
		private final Map<String, String> supportedLocales;
		private final Map<String, String> customLocaleStore;
		private Map<String, String> customLocales;
		private final DispatchQueue updateQueue = new DispatchQueue(
				"Synchronize locale preferences", true);

		private Impl() {
			// The built-in table is copied once into an immutable map, so callers of
			// getSupportedLocales can share it without defensive copies.
			supportedLocales = ImmutableMap.copyOf(SupportedLocales.getSupportedLocales());
			customLocaleStore = Maps.newHashMap();
			// Runs during construction of INSTANCE; a preference read failure is only logged and
			// leaves the custom store empty.
			loadCustomLocales();
		}

		private void loadCustomLocales() {
			final Preferences prefs = BBTXMLCorePlugin.getDefault()
					.getPreferenceStore().node(CUSTOM_LOCALES_NODE);
			try {
				// A stored entry without a value falls back to its key, so the locale is shown as
				// its own name.
				for (final String next : prefs.keys())
					customLocaleStore.put(next, prefs.get(next, next));
			} catch (final BackingStoreException e) {
				BBTXMLCorePlugin.error("Failed to load custom locale definitions.", e);
			}
		}

		@Override
		public String normalize(String locale) {
			return AppDescriptorValidator.normalizeLocale(locale);
		}

		@Override
		public Map<String, String> getSupportedLocales() {
			return supportedLocales;
		}

		@Override
		public Map<String, String> getCustomLocales() {
			// The immutable snapshot is rebuilt lazily after addCustomLocale clears it; readers
			// never see the mutable store.
			synchronized (customLocaleStore) {
				if (customLocales == null)
					customLocales = ImmutableMap.copyOf(customLocaleStore);
				return customLocales;
			}
		}

		@Override
		public IStatus validateLocale(String locale) {
			final Diagnostic diag = AppDescriptorValidator.validateLocale(locale, null);
			// Anything above INFO (warnings and errors) is rejected before the duplicate check
			// runs.
			if (diag.getSeverity() > Diagnostic.INFO)
				return BasicDiagnostic.toIStatus(diag);
			// Ensure locale is not already added.
			String name = getSupportedLocales().get(locale);
			if (name == null)
				name = getCustomLocales().get(locale);
			if (name != null)
				return BBTXMLCorePlugin.createError(
						Messages.L10nMgr_langExists, name);
			return Status.OK_STATUS;
		}

		@Override
		public void addCustomLocale(String locale, String name) {
			locale = normalize(locale);
			// A blank name makes the locale its own display name.
			if (StringUtil.isBlank(name))
				name = locale;
			synchronized (customLocaleStore) {
				// Clearing the snapshot and updating the store happen under one lock so
				// getCustomLocales cannot cache a stale copy.
				customLocales = null;
				customLocaleStore.put(locale, name);
			}
			// Persisting is queued outside the lock; the in-memory store is updated first, so it
			// may run ahead of the preferences.
			addToPreferences(locale, name);
		}

		private void addToPreferences(String locale, String name) {
			updateQueue.dispatch(new LocalizationUpdateOp(this, locale, name));
		}

		@Override
		public String getLocaleName(String locale) {
			return getLocaleName(locale, false);
		}

		@Override
		public String getLocaleName(String locale, boolean create) {
			locale = normalize(locale);
			String result = getSupportedLocales().get(locale);
			if (result == null) {
				// Without create, an unknown locale is returned as its own name and nothing is
				// recorded.
				if (!create)
					result = locale;
				else
					synchronized (customLocaleStore) {
					result = getCustomLocales().get(locale);
					if (result == null) {
						result = locale;
						addCustomLocale(locale, result);
					}
					}
			}
			return result;
		}

		@Override
		public boolean isCustomLocale(String locale) {
			locale = normalize(locale);
			// Any locale that is not built in counts as custom, even if it was never added.
			return !getSupportedLocales().containsKey(locale);
		}

		@Override
		public boolean exists(String locale) {
			// Unlike the other lookups, the locale is not normalized here.
			return getSupportedLocales().containsKey(locale)
					|| getCustomLocales().containsKey(locale);
		}
	}

}
