/*
 * Stand-in for CDT managed build's IHoldsOptions: a tool chain or tool that holds build options.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions extends IBuildObject {
	/** @return the options, inherited ones included, each once (an overriding one hides the one it overrides) */
	IOption[] getOptions();

	/** @return the option that is or derives from the option with this id, or null */
	IOption getOptionBySuperClassId(String id);
}
