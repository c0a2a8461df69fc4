package com.alrarix.tools.bbt.internal.core.localization;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The locales an application can be localized for: each language, and each language of a country,
 * that the Java platform knows, by its code (<code>fr</code>, <code>en_US</code>) with its English
 * name.
 */
public final class SupportedLocales {

	private SupportedLocales() {
	}

	public static Map<String, String> getSupportedLocales() {
		Map<String, String> result = new TreeMap<String, String>();
		for (Locale next : Locale.getAvailableLocales()) {
			// Only plain language and language_country codes are kept: no script, no variant, and
			// no numeric region such as 419. The TreeMap sorts them by code.
			if (!next.getLanguage().isEmpty() && next.getScript().isEmpty() && next.getVariant().isEmpty()
					&& (next.getCountry().isEmpty() || next.getCountry().matches("[A-Z]{2}"))) { //$NON-NLS-1$
				result.put(next.toString(), next.getDisplayName(Locale.ENGLISH));
			}
		}
		return result;
	}
}
