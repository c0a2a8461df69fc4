/*
 * Compiles each constant's regular expression once. IDENT is a letter or underscore followed by
 * letters, digits or underscores; PACKAGE also allows dots after the first character.
 */
package com.alrarix.bbt.bar.validation;

import java.util.regex.Pattern;

public enum Alphabet {

	LOCCHAR("..*"), IDENT("[a-zA-Z_][a-zA-Z0-9_]*"), PACKAGE("[a-zA-Z_][a-zA-Z0-9_.]*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private Pattern pattern;

	private Alphabet(String patternStr) {
	    this.pattern = Pattern.compile(patternStr);
	}
	
	public Pattern getPattern() {
	    return this.pattern;
	}

}
