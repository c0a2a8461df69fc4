/*
 * Renders semantic outline nodes in a styled tree cell by copying each node's image, label text
 * and style ranges into the cell, and gives a viewer filter the node's plain label text to match
 * against.
 */
package com.brarovia.tad.tools.qml.core.internal.outline.semantic;

import com.brarovia.tad.tools.qml.core.internal.outline.OutlineSearchForViewerFilter;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Label provider for the semantic outline.
 */
public class SemanticOutlineLabelProvider extends StyledCellLabelProvider implements
        OutlineSearchForViewerFilter.IFilterableLabelProvider {

    @Override
    public void update(ViewerCell cell) {
        // Creates the label.

        Object element = cell.getElement();

        if (element instanceof SemanticOutlineNode) {
            SemanticOutlineNode<?> node = (SemanticOutlineNode<?>) cell.getElement();

            // Image

            cell.setImage(node.getImage());

            // Text

            StyledString label = node.getLabel();
            // The style ranges index into this text, so the cell text must be the same string the
            // StyledString holds.
            cell.setText(label.toString());
            cell.setStyleRanges(label.getStyleRanges());
        }

        // Non-node elements reach the base class with the cell left unchanged.
        super.update(cell);
    }

    public String getFilterableLabel(Object object) {
        // Objects that are not outline nodes yield null.
        return object instanceof SemanticOutlineNode<?> ?
            ((SemanticOutlineNode<?>) object).getLabel().getString() : null;
    }
}
