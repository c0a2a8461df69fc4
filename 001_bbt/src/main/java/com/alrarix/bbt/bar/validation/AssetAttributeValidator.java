package com.alrarix.bbt.bar.validation;

import com.alrarix.bbt.packager.IBarManifestValueProvider;
import com.alrarix.bbt.packager.Messages;

import java.io.File;
import java.util.Map;

/**
 * Compares every element in an asset list to a related file.
 *
 */
public class AssetAttributeValidator extends ChainValidator implements IAttributeValidator {

	/** the set of user files. We need this information to verify if references in asset attributes have corresponding files */
	private Map<String, File> userFiles;
	private IBarManifestValueProvider provider;
	
	/**
	 * A null userFiles map turns off all file checks in validate.
	 */
	public AssetAttributeValidator(IBarManifestValueProvider provider, Map<String,File> userFiles) {
		this.userFiles = userFiles;
		this.provider = provider;
	}
	
	/* (non-Javadoc)
	 * @see com.alrarix.bbt.bar.validation.IAttributeValidator#validate(java.lang.String, java.lang.String)
	 */
	public boolean validate(String att, String value) {
		if (userFiles != null) {
			// A value may list several files separated by ':'; empty pieces such as from "a::b"
			// are skipped.
			String[] files = value.split(":"); //$NON-NLS-1$
			for (int i = 0; i < files.length; i++) {
				String file = files[i];
				if (file.length() > 0) {
					validateAssetAttribute(att, file);
				}
			}
		}
		// Always true; each problem is reported by the exception that validationWarning throws, so
		// the first one ends validation.
		return true;
	}

	/**
	 * Validates file value
	 * @param att         xml element name
	 * @param value       an element value
	 */
	protected void validateAssetAttribute(String att, String value) {
		if (value.startsWith("/")) { //$NON-NLS-1$
			validationWarning(Messages.getString("AttributeValidator.AbsolutePath", att, value)); //$NON-NLS-1$
		}
		if (value.contains("\\") || value.contains(":") || value.contains(";")) { //$NON-NLS-1$ //$NON-NLS-2$

			validationWarning(Messages.getString("AttributeValidator.InvalidFileCharset", att, value)); //$NON-NLS-1$
		}
		// Limit is 255 characters, checked before the assets folder prefix is removed.
		if (value.length() > 255) {
			validationWarning(Messages.getString("AttributeValidator.TooLong", att, value, 255)); //$NON-NLS-1$
		}
		String assetsFolder = provider.getAssetsFolder();
		// Files are keyed by their path relative to the assets folder, so "assets/icon.png" is
		// looked up as "icon.png".
		if (value.startsWith(assetsFolder)) {
			value = value.substring(assetsFolder.length());
		}
		File file = userFiles.get(value);
		// The default icon name needs no user file and is accepted without one.
		if (file == null && !value.equals("blackberry-tablet-default-icon.png")) {
			validationWarning(Messages.getString("AttributeValidator.CannotBeFound", att, value)); //$NON-NLS-1$
		} else if (file != null) {
			if (!file.exists())
				validationWarning(Messages.getString("AttributeValidator.DoesNotExist", att, file)); //$NON-NLS-1$
		}
	}
	
}
