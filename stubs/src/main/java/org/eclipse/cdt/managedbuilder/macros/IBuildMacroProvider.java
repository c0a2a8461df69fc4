/*
 * Stand-in for CDT managed build's IBuildMacroProvider: resolves ${...} build macros in the context
 * of a configuration.
 */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {
	/** Context type whose data is an IConfiguration. */
	int CONTEXT_CONFIGURATION = 3;

	/**
	 * @param value the text with ${name} references
	 * @param nonexistentMacrosValue what an unknown macro becomes; null to throw for it instead
	 * @param listDelimiter unused here: every macro has one value
	 * @param contextType {@link #CONTEXT_CONFIGURATION}
	 * @param contextData the IConfiguration
	 */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException;
}
