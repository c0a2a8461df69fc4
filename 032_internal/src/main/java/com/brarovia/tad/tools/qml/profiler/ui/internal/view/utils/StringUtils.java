package com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils;

/**
 * String Helper
 * 
 * 
 */
public class StringUtils {

	/**
	 * Constructor (hide default Constructor)
	 */
	private StringUtils() {
		throw new AssertionError();
	}

	/** EOL order. */
	public static String EOL = String.format("%n"); //$NON-NLS-1$

	/** Tool tip max lines count. */
	private static int CODE_TOOLTIP_LINES = 10;

	/**
	 * Limit the lines count for a tool tip request in the UI.
	 * 
	 * @param descr
	 *            Description
	 * @return The limited data.
	 */
	public static String getCodeForToolTip(final String descr) {
		// The input is split on the platform line separator only, so text with other line endings
		// counts as one line.
		final String[] lines = descr.split(EOL);
		// Exactly ten lines are truncated as well, and the result is the ten lines followed by
		// "...".
		if (lines.length < CODE_TOOLTIP_LINES) {
			return descr;
		}

		// return first CODE_TOOLTIP_LINES lines +"..."
		String result = ""; //$NON-NLS-1$
		for (int i = 0; i < CODE_TOOLTIP_LINES; ++i) {
			result += lines[i];
			result += EOL;
		}
		result += "..."; //$NON-NLS-1$

		return result;
	}

	/**
	 * Translate any kind of EOL to the current OS ones.
	 * 
	 * @param str
	 *            String to format.
	 * @return The formatted string.
	 */
	public static String translateEndLines(final String str) {
		// Order matters: "\r\n" must be collapsed first, or it would turn into two line breaks.
		final String dosStr = str.replaceAll("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		final String macStr = dosStr.replaceAll("\r", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return macStr.replaceAll("\n", EOL); //$NON-NLS-1$
	}

	/**
	 * @param str
	 *            String.
	 * @return The first line from a string.
	 */
	public static String getFirstLine(final String str) {
		// split drops trailing empty strings but keeps index 0, so an empty input gives "".
		return str.split(EOL)[0].trim();
	}

	/**
	 * @param str
	 *            String.
	 * @return The first line from a string.
	 */
	public static String getFirstLineFromRawString(final String str) {
		return translateEndLines(str).split(EOL)[0].trim();
	}

}
