package com.alrarix.tools.bbt.appdescriptor.util;

import java.util.Random;

import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;

/**
 * Helpers for the URL-safe Base64 form used for values in BAR application
 * descriptors.
 */
public class BARBase64 {
	/**
	 * Converts standard Base64 to the URL-safe alphabet and drops the '=' padding. For example, 20
	 * bytes give 28 characters, where padded output would be 28 characters plus one '='.
	 */
	public static String encodeBase64(byte[] data) {
		String result = XMLTypeFactory.eINSTANCE.convertBase64Binary(data);

		// URL-safe alphabet, without trailing padding
		result = result.replace('+', '-').replace('/', '_').replaceAll("=+$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return result;
	}

	/**
	 * Makes 20 random bytes, which encode to 28 characters. The lazy initialisation of the field
	 * is not synchronized.
	 */
	public static String generateRandomEcoID() {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}

		byte[] bits = new byte[20];
		random.nextBytes(bits);
		String result = encodeBase64(bits);
		return result;
	}

	private static Random random;
}
