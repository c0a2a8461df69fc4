/*
 * Stand-in for CDT managed build's IToolChain: the tools, options and builder of a configuration.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {
	IToolChain getSuperClass();

	ITool[] getTools();

	IBuilder getBuilder();
}
