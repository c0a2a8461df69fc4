/*
 * Draws one span in the main span view as a rounded rectangle, with fill and border colors chosen
 * by the caller. Its tooltip shows the span's type, duration and start time. Frame rendering and
 * idle spans show their duration with microsecond precision; all other spans use milliseconds.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanTypeId;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Color;

/**
 * Figure which represents profiler span
 * 
 */
class SpanFigure extends RoundedRectangle {

    public static final int ROUND = 5;

    private final ProfilerSpan span;

    /**
     * parent is read only for its font, which is used both here and by the tooltip; this
     * constructor does not add the figure to parent.
     */
    SpanFigure(IFigure parent, ProfilerSpan span, Color color, Color borderColor) {
        setCornerDimensions(new Dimension(ROUND, ROUND));
        setFont(parent.getFont());

        this.span = span;

        TimeUtils.TimestampPrecision ts_precision = TimeUtils.TimestampPrecision.MSEC;
        // The span's type is compared by identity with the type instances its own data set returns
        // for the two ids.
        if (span.getType() == span.getType().getData().getType(ProfilerSpanTypeId.FRAME_RENDERING)
                || span.getType() == span.getType().getData().getType(ProfilerSpanTypeId.IDLE)) {
            // frame rendering and idle spans are shown with microsecond precision
            ts_precision = TimeUtils.TimestampPrecision.USEC;
        }

        setBackgroundColor(color);
        setForegroundColor(borderColor);
        setToolTip(new SpanToolTipFigure(parent, span, ts_precision));
    }

    ProfilerSpan getSpan() {
        return span;
    }

    @Override
    public String toString() {
        return "SpanFigure[span=" + span + "]";
    }
}
