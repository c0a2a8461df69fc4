package com.alrarix.bbt.deploy.sync;

import com.garrobex.tools.bar.BarLibrary;
import com.garrobex.tools.bar.IAttribute;
import com.garrobex.tools.bar.IBar;
import com.garrobex.tools.bar.IManifest;
import com.garrobex.tools.bar.IResultMessage;
import com.garrobex.tools.bar.IResultSet;
import com.garrobex.tools.bar.IRuleSet;
import com.garrobex.tools.bar.ISection;
import com.garrobex.tools.bar.SigningType;
import com.alrarix.bbt.deploy.Deploy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a reduced, unsigned copy of a BAR that keeps only the entry-point
 * binaries, icons and splash screens.
 */
public class MiniBARGenerator {
	private final IBar bar;

	public MiniBARGenerator(IBar sourceBar) throws IllegalArgumentException {
		// Works on a copy, so pruning and flattening leave the source BAR unchanged.
		this.bar = BarLibrary.createBarFromBar(sourceBar);
	}

	public File generate() throws IllegalArgumentException, IOException {
		File miniBarFile = null;
		IManifest manifest = this.bar.getManifest();

		Set<String> icons = new HashSet<String>();
		Set<String> splashScreens = new HashSet<String>();
		Set<String> entryPoints = new HashSet<String>();

		List<IManifest> manifestFragments = new ArrayList<IManifest>();
		manifestFragments.add(manifest);
		manifestFragments.addAll(manifest.getLocalizedManifests());

		// Localized manifests are scanned too, so icons and splash screens named only there are
		// kept.
		for (IManifest manifestFragment : manifestFragments) {
			for (ISection section : manifestFragment.getSections()) {
				String sectionName = section.getName();
				if (sectionName.equals("Entry-Point")) {
					for (IAttribute attribute : section.getAttributes()) {
						if (attribute.getName().equals("Entry-Point-Icon")) {
							icons.addAll(parseImageAssets(attribute.getValue()));
						} else if (attribute.getName().equals(
								"Entry-Point-Splash-Screen")) {
							splashScreens.addAll(parseImageAssets(attribute
									.getValue()));
						} else if (attribute.getName().equals("Entry-Point")) {
							String binary = parseEntryPointBinary(attribute
									.getValue());
							if (binary != null)
								entryPoints.add(binary);
						}
					}
				} else if (sectionName.equals("Invoke-Target")) {
					IAttribute invokeTargetIcon = section
							.getAttribute("Invoke-Target-Icon");
					if (invokeTargetIcon != null) {
						icons.addAll(parseImageAssets(invokeTargetIcon
								.getValue()));
					}
				}
			}
		}

		// Without a parseable entry-point binary no mini BAR is built and null is returned.
		if (!entryPoints.isEmpty()) {
			AssetPruner pruner = new AssetPruner(this.bar);
			pruner.whitelist(icons);
			pruner.whitelist(splashScreens);
			pruner.whitelist(entryPoints);
			pruner.visitAll();

			AssetFlattener flattener = new AssetFlattener(this.bar);
			flattener.whitelist(icons);
			// Only icons keep their content; splash screens and binaries are kept as empty assets
			// with the empty digest.
			flattener.visitAll();

			// The timestamp is used as the prefix and the BAR name as the suffix, so the file ends
			// with the BAR's own name and extension.
			miniBarFile = File.createTempFile(
					Long.toString(System.currentTimeMillis()),
					this.bar.getName());
			miniBarFile.deleteOnExit();

			// Validated against the unsigned rule set, since the copy's changed content no longer
			// matches any signature.
			IRuleSet ruleSet = BarLibrary.getRuleSet(manifest.getVersion(),
					manifest.getPackageType(), SigningType.UNSIGNED);
			IResultSet validationResults = this.bar.writeBarFile(miniBarFile,
					true, true, ruleSet);
			// On failed validation the messages go to debug output, the file is deleted and null
			// is returned.
			if (!validationResults.isValid()) {
				for (IResultMessage message : validationResults.getMessages()) {
					Deploy.printDebug(message.toString());
				}

				miniBarFile.delete();
				miniBarFile = null;
			}
		}

		return miniBarFile;
	}

	/**
	 * Returns the list of asset paths named in an image attribute value.
	 * The value is split on ':' and any prefix up to a closing '}' is
	 * dropped from each part.
	 * 
	 * @param attributeValue
	 *            The value of an attribute from a section of an application BAR
	 *            file's manifest file.
	 * 
	 * @return The corresponding list of asset paths.
	 */
	static List<String> parseImageAssets(final String attributeValue) {
		List<String> images = new ArrayList<String>();

		// Each ':'-separated part is one asset path; "{a}icon.png:b.png" gives "icon.png" and
		// "b.png".
		String[] imageDefs = attributeValue.split(":");
		for (String imageDef : imageDefs) {
			String imagePath;
			// Only the first '}' is used; text before it, including the brace, is dropped.
			int closeBracketIndex = imageDef.indexOf("}");
			if (closeBracketIndex != -1) {
				// trim out stuff in "{}"
				imagePath = imageDef.substring(closeBracketIndex + 1);
			} else {
				imagePath = imageDef;
			}
			images.add(imagePath);
		}

		return images;
	}

	/**
	 * Returns the binary file path for an entry-point.
	 * <p>
	 * Leading environment variable assignments are skipped.
	 * </p>
	 * 
	 * @param entryPointValue
	 *            manifest's entry-point value
	 * 
	 * @return binary file path for the entry-point,<br>
	 *         <code>null</code> if the entry-point value is not properly
	 *         formatted
	 */
	static String parseEntryPointBinary(String entryPointValue) {
		int slashPos = -1;
		boolean isDefined = false;
		for (int i = 0; i < entryPointValue.length(); i++) {
			switch (entryPointValue.charAt(i)) {
			case '/':
				// Only the first '/' in the current word is kept, so the binary is everything
				// after it, for example "app/native/bin" gives "native/bin".
				if (slashPos == -1)
					slashPos = i;
				break;
			case '=':
				isDefined = true;
				break;
			case ' ':
				// A space preceded by a backslash does not end the word.
				boolean isEscaped = i > 0 && entryPointValue.charAt(i - 1) == '\\';
				if (!isEscaped) {
					// A word with '=' is treated as an environment assignment and skipped, and its
					// '/' position is cleared.
					if (isDefined) {
						isDefined = false;
						slashPos = -1; // remove position of '/' in the assignment
					} else if (slashPos != -1) {
						return entryPointValue.substring(slashPos + 1, i);
					} else {
						// A first command word with no '/' makes the value invalid.
						return null;
					}
				}
				break;
			}
		}
		// A value ending in an assignment with no command after it returns null.
		if (!isDefined && slashPos != -1) {
			return entryPointValue.substring(slashPos + 1);
		}
		return null;
	}
}
