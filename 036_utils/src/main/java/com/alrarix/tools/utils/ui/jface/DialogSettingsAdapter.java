package com.alrarix.tools.utils.ui.jface;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;

import com.alrarix.tools.utils.ISettings;

/**
 * {@link ISettings.Persistent} kept in a JFace dialog settings section, which stores them as XML.
 */
public class DialogSettingsAdapter implements ISettings.Persistent {

	private final IDialogSettings settings;

	/**
	 * Instances are made only through the Factory.
	 */
	private DialogSettingsAdapter(IDialogSettings settings) {
		this.settings = settings;
	}

	@Override
	public String get(String key) {
		return settings.get(key);
	}

	@Override
	public boolean getBoolean(String key) {
		// A missing key reads as false.
		return settings.getBoolean(key);
	}

	@Override
	public void put(String key, String value) {
		settings.put(key, value);
	}

	@Override
	public void put(String key, boolean value) {
		settings.put(key, value);
	}

	@Override
	public void load(Reader in) throws IOException {
		settings.load(in);
	}

	@Override
	public void save(Writer out) throws IOException {
		settings.save(out);
	}

	/** Creates adapters over new dialog settings sections of the given name. */
	public static class Factory implements ISettings.Factory<ISettings.Persistent> {
		@Override
		public ISettings.Persistent create(String name) {
			// Every call makes a new, empty section, so two adapters of the same name share
			// nothing until one loads what the other saved.
			return new DialogSettingsAdapter(new DialogSettings(name));
		}
	}
}
