/*
 * Tool tip figure holding a single label, sized to the label's text plus padding.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Simple tool tip showing a single label with a small padding.
 */
public class SimpleToolTipFigure extends Figure {

    public static int BORDER_PADDING = 3;
    private final Label label;

    public SimpleToolTipFigure(IFigure parent, String text) {
        super();
        setFont( parent.getFont());
        setLayoutManager(new XYLayout());
        this.label = new Label();
        label.setFont(parent.getFont());
        add(label, new Rectangle(0,0,0,0));
        setText(text);
    }

    /**
     * Resizes around the new text. With a 50x14 label and padding 3, the figure becomes 59x17 and
     * the label is placed at (3, 0) with width 53. The label is removed and re-added so the
     * XYLayout takes the new rectangle as its constraint.
     */
    public void setText( String value ) {
        label.setText(value);
        Rectangle r = new Rectangle(BORDER_PADDING,
                                    0,
                                    label.getPreferredSize().width + BORDER_PADDING,
                                    label.getPreferredSize().height + BORDER_PADDING);
        setPreferredSize(label.getPreferredSize().width + 3 * BORDER_PADDING,
                         label.getPreferredSize().height + BORDER_PADDING);
        setSize(getPreferredSize());
        remove(label);
        this.label.setText(value);
        this.label.setSize(getPreferredSize());
        add(this.label, r);
    }
}
