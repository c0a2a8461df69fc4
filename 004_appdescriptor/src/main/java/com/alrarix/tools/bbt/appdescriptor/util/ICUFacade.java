package com.alrarix.tools.bbt.appdescriptor.util;

import com.ibm.icu.util.ULocale;

/**
 * Validates locale language tags with ICU4J when it is available, and
 * accepts any tag when it is not.
 */
class ICUFacade {

	private ICUFacade() {
	}

	boolean isValidICULocale(String locale) {
		return getValidator().isValidICULocale(locale);
	}

	public static final ICUFacade INSTANCE = new ICUFacade();

	private Validator validator;

	private Validator getValidator() {
		// The first call decides once whether ICU4J can be loaded. A LinkageError from
		// ICUValidator's static initializer makes every later check accept all tags.
		if (validator == null) {
			try {
				validator = new ICUValidator();
			} catch (LinkageError e) {
				validator = new NullValidator();
			}
		}

		return validator;
	}

	private interface Validator {
		boolean isValidICULocale(String locale);
	}

	private static final class NullValidator implements Validator {
		// used when ICU4J is not available: every tag is accepted
		@Override
		public boolean isValidICULocale(String languageTag) {
			return true;
		}
	}

	private static final class ICUValidator implements Validator {
		static {
			ULocale.getDefault(); // fails early with a LinkageError if ICU4J is missing
		}

		@Override
		public boolean isValidICULocale(String languageTag) {
			boolean result = false;

			try {
				ULocale locale = ULocale.forLanguageTag(languageTag);
				// A tag is valid only if ICU gives back exactly the same string. A tag that
				// differs from ICU's form only in letter case is rejected.
				result = locale.toLanguageTag().equals(languageTag);
			} catch (Exception e) {
				// not a valid tag
			}

			return result;
		}
	}
}
