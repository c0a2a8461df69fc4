/*
 * Builds the tooltip for one span on an XYLayout grid. Row 0 holds the bold type name, followed by
 * a duration row and a timestamp row, each with a caption and a value. An optional details row
 * shows text taken from the type's description. Every row uses the duration caption's height, and
 * all values share one column placed right of the wider caption plus X_PADDING. The preferred size
 * is computed from the widest row and the stacked rows.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpan;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.FontUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.common.SimpleToolTipFigure;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.MathUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.StringUtils;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;

class SpanToolTipFigure extends Figure {

    private final Label typeLabel;
    private final Label durationLabel;
    private final Label timestampLabel;
    private final Label durationValueLabel;
    private final Label timestampValueLabel;
    /**
     * Assigned only when the description produces non-empty text; otherwise it stays null.
     */
    private Label detailsLabel;

    /**
     * Gap in pixels between the caption column and the value column.
     */
    private static int X_PADDING = 10;

    SpanToolTipFigure(IFigure parent, ProfilerSpan span, TimeUtils.TimestampPrecision ts_precision) {
        setFont(parent.getFont());
        setLayoutManager(new XYLayout());

        Font fontBold = FontUtils.getBoldFont(getFont());

        typeLabel = new Label(span.getType().getStaticType().getName());
        typeLabel.setFont(fontBold);

        durationLabel = new Label(Messages.SpanToolTipFigure_Duration);
        durationLabel.setFont(getFont());

        // The duration uses the precision chosen by the caller, while the timestamp always uses
        // the default formatting.
        durationValueLabel = new Label(TimeUtils.getDurationAsString(span.getDuration(), ts_precision));
        durationValueLabel.setFont(getFont());

        timestampLabel = new Label(Messages.SpanToolTipFigure_Timestamp);
        timestampLabel.setFont(getFont());

        timestampValueLabel = new Label(TimeUtils.getTimestampAsString(span.getStartTimestamp()));
        timestampValueLabel.setFont(getFont());

        // Rows sit at y 0, h, 2h and 3h, where h is this height. If the captions are 60 and 75 px
        // wide, xOffset is 75 + 10 = 85.
        int yOffset = durationLabel.getPreferredSize().height;
        int xOffset = Math.max(durationLabel.getPreferredSize().width, timestampLabel.getPreferredSize().width)
                + X_PADDING;

        // The constraint adds BORDER_PADDING to the type label's preferred width, leaving room on
        // its right.
        Rectangle constrains = new Rectangle(SimpleToolTipFigure.BORDER_PADDING, 0, typeLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, typeLabel.getPreferredSize().height);
        this.add(typeLabel, constrains);

        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset),
                durationLabel.getPreferredSize());
        this.add(durationLabel, constrains);

        constrains = new Rectangle(xOffset, yOffset, durationValueLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, durationValueLabel.getPreferredSize().height);
        this.add(durationValueLabel, constrains);

        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, 2 * yOffset),
                timestampLabel.getPreferredSize());
        this.add(timestampLabel, constrains);

        constrains = new Rectangle(xOffset, 2 * yOffset, timestampValueLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, timestampValueLabel.getPreferredSize().height);
        this.add(timestampValueLabel, constrains);

        String details = StringUtils.getCodeForToolTip(span.getType().getDescription());
        int detailsHeight = 0;
        int detailsWidth = 0;

        // When the text is empty, the details row is skipped and its width and height
        // contributions stay 0.
        if (!details.isEmpty()) {
            detailsLabel = new Label(details);
            detailsLabel.setFont(getFont());

            constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, 3 * yOffset),
                    detailsLabel.getPreferredSize());
            this.add(detailsLabel, constrains);

            detailsWidth = detailsLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING;
            detailsHeight = detailsLabel.getPreferredSize().height;
        }

        // For example, with xOffset 85 and values 40 and 110 px wide the value rows need 195. With
        // no details and a type name of 120 the width is 195, and the preferred width is 195 plus
        // BORDER_PADDING on each side.
        final int maxLabelsWidth = xOffset
                + Math.max(durationValueLabel.getPreferredSize().width, timestampValueLabel.getPreferredSize().width);
        final int maxWidth = MathUtils.max(maxLabelsWidth, detailsWidth, typeLabel.getPreferredSize().width);
        // Height is three rows (type, duration, timestamp) of yOffset each, plus the details
        // height and a bottom BORDER_PADDING.
        setPreferredSize(maxWidth + 2 * SimpleToolTipFigure.BORDER_PADDING, 3 * yOffset + detailsHeight
                + SimpleToolTipFigure.BORDER_PADDING);
    }
}
