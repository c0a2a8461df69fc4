package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.alrarix.tools.utils.IEnumerator;

/**
 * The programming language in which a project is mainly written; stored under its key.
 */
public enum Language implements IEnumerator<Language> {
	C("c", "C"), CPP("cpp", "C++");

	private final String key;
	private final String displayName;

	private Language(String key, String displayName) {
		this.key = key;
		this.displayName = displayName;
	}

	@Override
	public String displayName() {
		return displayName;
	}

	@Override
	public String key() {
		return key;
	}

	/**
	 * Looks a constant up by its stored key, "c" or "cpp", not by its enum name.
	 */
	public static Language forKey(String key) {
		return IEnumerator.Util.valueForKey(Language.class, key);
	}

	@Override
	public boolean isNull() {
		// Neither constant carries @NullValue, so no language stands for "none".
		return false;
	}

	@Override
	public Language[] otherValues() {
		return Util.otherValues(this);
	}
}
