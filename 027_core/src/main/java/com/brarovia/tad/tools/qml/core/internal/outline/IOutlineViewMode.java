package com.brarovia.tad.tools.qml.core.internal.outline;

import java.util.List;

/**
 * Interface for objects that represent a view mode for the {@link IQMLContentOutlinePage}.
 */
public interface IOutlineViewMode {

    /**
     * Performs any needed initialization for this instance.
     */
    void open();

    /**
     * Performs any needed cleanup for this instance.
     */
    void close();

    /**
     * Ensures that any selections made are reflected accurately in the view mode.
     */
    void refreshSelection();

    /**
     * Handles the action of selecting one or more elements in the viewer.
     * @param selectedObjectList a {@link List} with all selected elements.
     */
    void singleClicked(final List<Object> selectedObjectList);

    /**
     * Handles the action of double clicking in an element of the viewer
     * @param doubleClickedObject the element that was double clicked, may be null if the selection is empty.
     */
    void doubleClicked(Object doubleClickedObject);

    /**
     * Provides a ViewModeFactory for getting the information about the different ViewBars available, and then create a new IOutlineViewMode for the concrete view bar selected
     */
    public interface Factory {

        /**
         * Gets the path for the icon representing a view mode
         * @return a {@link String} with a path to a view mode icon
         */
        String getDisplayIconPath();

        /**
         * Gets the tool tip to display when the mouse hovers over the palette button representing the view mode created by this factory.
         * @return a {@link String} with the short description of a view mode created by this factory.
         */
        String getDisplayToolTipText();

        /**
         * creates the IOutlineViewMode for the the chosen viewOutline
         * @param outlineController The {@link OutlineController} that will have this {@link IOutlineViewMode} associated.
         * @return a {@link IOutlineViewMode} for the viewOutline that was selected
         */
        IOutlineViewMode create(OutlineController outlineController);
    }

}
