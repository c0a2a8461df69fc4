package com.alrarix.tools.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Named string settings, such as the choices a wizard remembers between sessions.
 */
public interface ISettings {

	/** The value of a key, or null when it is not set. */
	String get(String key);

	/** True only when the key is set to "true". */
	boolean getBoolean(String key);

	/** Sets a key; a null value removes it. */
	void put(String key, String value);

	/**
	 * Boolean counterpart of put, to be read back with getBoolean.
	 */
	void put(String key, boolean value);

	/** Settings that can be read from and written to a character stream. */
	interface Persistent extends ISettings {
		/**
		 * Reads settings in the form that save writes.
		 */
		void load(Reader in) throws IOException;

		/**
		 * Writes all settings to the stream.
		 */
		void save(Writer out) throws IOException;
	}

	/** Creates settings of one kind under a section name. */
	interface Factory<T extends ISettings> {
		/**
		 * The name is the section the settings belong to.
		 */
		T create(String name);
	}
}
