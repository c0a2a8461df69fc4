package com.brarovia.tad.tools.qml.core.internal.outline;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Interface for QML pages capable of displaying an outline
 */
public interface IQMLContentOutlinePage {

    /**
     * reset the tree content of the Outline
     * @param expandAll {@code true} if all the tree elements should be expanded after refreshing the content.
     */
    void refreshTreeContent(final boolean expandAll);

    /**
     * @return the {@link TreeViewer} that this {@link IQMLContentOutlinePage} displays.
     */
    TreeViewer getTreeViewer();

    /**
     * Gets the {@link IQMLModelContext} for this {@link IQMLContentOutlinePage}
     * @return a {@link IQMLModelContext}
     */
    IQMLModelContext getActualContext();

    /**
     * gets the IOutlineViewMode associated with this {@link IQMLContentOutlinePage}
     * @return the {@link IOutlineViewMode} that this {@link IQMLContentOutlinePage} will respond to
     */
    IOutlineViewMode getActualViewMode();

    /**
     * sets the next ViewModeFactory for the current active viewMode in this {@link IQMLContentOutlinePage}
     */
    void setNextViewModeIndex();

}
