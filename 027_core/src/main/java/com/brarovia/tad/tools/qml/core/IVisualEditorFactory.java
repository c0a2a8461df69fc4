/*
 * Builds a visual editor display inside a parent composite for a model context; as an
 * IExecutableExtension, it can be created from extension configuration.
 */
package com.brarovia.tad.tools.qml.core;

import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.widgets.Composite;

public interface IVisualEditorFactory extends IExecutableExtension {

	public IVisualEditorDisplay create(Composite parent, IQMLModelContext modelContext);
}
