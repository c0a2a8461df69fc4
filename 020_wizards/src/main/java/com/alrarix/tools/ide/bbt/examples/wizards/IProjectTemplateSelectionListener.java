/*
 * Listener contract for being told, without arguments, that the project template selection
 * changed.
 */
package com.alrarix.tools.ide.bbt.examples.wizards;

import java.util.EventListener;

public interface IProjectTemplateSelectionListener extends EventListener
{

	public void projectTemplateSelectionChanged();
}
