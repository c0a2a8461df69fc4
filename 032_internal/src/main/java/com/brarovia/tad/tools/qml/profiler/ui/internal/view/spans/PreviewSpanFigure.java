/*
 * A small one-color rounded bar for a single span in the preview strip. It forwards mouse move,
 * press, release and drag events to the mouse support of its parent PreviewFigure, so pointer
 * actions over a bar behave as they do on the strip itself.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.AbstractMouseSupport;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

/**
 * Figure which represents the preview of profiler span
 * 
 */
class PreviewSpanFigure extends RoundedRectangle {

    static final int ROUND = 2;

    /**
     * The span this bar draws; PreviewFigure reads it to compute the bar's position and width.
     */
    private final ProfilerSpan span;

    PreviewSpanFigure(ProfilerSpan span, Color color) {
        setCornerDimensions(new Dimension(ROUND, ROUND));
        setBackgroundColor(color);
        setForegroundColor(color);
        this.span = span;
        // The support object is not stored. Each handler looks up the parent when the event
        // arrives, so it sees the current parent.
        new AbstractMouseSupport(this) {
            @Override
            public void mouseMoved(MouseEvent event) {
                getParentMouseSupport().mouseMoved(event);
            }

            @Override
            public void mousePressed(MouseEvent event) {
                getParentMouseSupport().mousePressed(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                getParentMouseSupport().mouseReleased(event);
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                getParentMouseSupport().mouseDragged(event);
            }
        };
    }

    ProfilerSpan getSpan() {
        return span;
    }

    private AbstractMouseSupport getParentMouseSupport() {
        // The cast requires the bar to sit directly inside a PreviewFigure; with no parent or with
        // another parent type the forwarding fails.
        PreviewFigure parent = (PreviewFigure) getParent();
        return parent.getMouseSupport();
    }

    @Override
    public String toString() {
        return "PreviewSpanFigure[span=" + span + "]";
    }
}
