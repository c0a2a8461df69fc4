package com.brarovia.tad.tools.qml.profiler.ui.internal.editor;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A toolbar of the profiler editor that is shown only with its tab.
 */
abstract class AbstractToolbar {

    protected ToolBar toolbar;

    /**
     * Shows or hides the toolbar; a hidden toolbar takes no room in its row.
     */
    void setVisible(boolean visible) {
        // Hiding alone keeps the toolbar's cell; excluding it also drops it from the grid layout.
        // The layout data must be a GridData.
        toolbar.setVisible(visible);
        ((GridData) toolbar.getLayoutData()).exclude = !visible;
    }
}
