/*
 * Builds the tooltip for a span type on an XYLayout. It shows the bold type name, then min,
 * median, mean and max duration rows, then an optional details row taken from the type's
 * description. Each statistic is formatted together with the type's span count. Every row uses the
 * min caption's height, and all values share one column placed right of the widest of the four
 * captions plus X_PADDING. The preferred size is computed from the widest row and the stacked row
 * heights.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.spans;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.data.ProfilerSpanType;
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

class TypeToolTipFigure extends Figure {

    private final Label typeLabel;
    private final Label minLabel;
    private final Label minValueLabel;
    private final Label maxLabel;
    private final Label maxValueLabel;
    private final Label meanLabel;
    private final Label meanValueLabel;
    private final Label medianLabel;
    private final Label medianValueLabel;
    /**
     * Assigned only when the description produces non-empty text; otherwise it stays null.
     */
    private Label detailsLabel;

    /**
     * Gap in pixels between the caption column and the value column.
     */
    private static int X_PADDING = 10;

    TypeToolTipFigure(IFigure parent, ProfilerSpanType type) {
        setFont(parent.getFont());
        setLayoutManager(new XYLayout());

        Font fontBold = FontUtils.getBoldFont(getFont());

        typeLabel = new Label(type.getStaticType().getName());
        typeLabel.setFont(fontBold);

        minLabel = new Label(Messages.TreeItemToolTipFigure_Min);
        minLabel.setFont(getFont());

        // Each summary value passes the type's span count to getSummaryDurationAsString along with
        // the statistic.
        minValueLabel = new Label(TimeUtils.getSummaryDurationAsString(type.getMinDuration(), type.getSpanCount()));
        minValueLabel.setFont(getFont());

        medianLabel = new Label(Messages.TreeItemToolTipFigure_Median);
        medianLabel.setFont(getFont());

        medianValueLabel = new Label(
                TimeUtils.getSummaryDurationAsString(type.getMedianDuration(), type.getSpanCount()));
        medianValueLabel.setFont(getFont());

        meanLabel = new Label(Messages.TreeItemToolTipFigure_Mean);
        meanLabel.setFont(getFont());

        meanValueLabel = new Label(TimeUtils.getSummaryDurationAsString(type.getMeanDuration(), type.getSpanCount()));
        meanValueLabel.setFont(getFont());

        maxLabel = new Label(Messages.TreeItemToolTipFigure_Max);
        maxLabel.setFont(getFont());

        maxValueLabel = new Label(TimeUtils.getSummaryDurationAsString(type.getMaxDuration(), type.getSpanCount()));
        maxValueLabel.setFont(getFont());

        // Every row uses this height. With 16 px the min row sits at y 16, median at 32, mean at
        // 48, max at 64 and details at 80.
        int hight = minLabel.getPreferredSize().height;
        // For example, captions 50, 50, 55 and 70 px wide give xOffset 70 + 10 = 80.
        int xOffset = MathUtils.max(minLabel.getPreferredSize().width, maxLabel.getPreferredSize().width,
                meanLabel.getPreferredSize().width, medianLabel.getPreferredSize().width) + X_PADDING;

        Rectangle constrains = new Rectangle(SimpleToolTipFigure.BORDER_PADDING, 0, typeLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, typeLabel.getPreferredSize().height);
        this.add(typeLabel, constrains);

        // The type row sits at y 0, and yOffset advances by one row height after each caption and
        // value pair.
        int yOffset = hight;
        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset), minLabel.getPreferredSize());
        this.add(minLabel, constrains);

        constrains = new Rectangle(xOffset, yOffset, minValueLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, minValueLabel.getPreferredSize().height);
        this.add(minValueLabel, constrains);

        yOffset += hight;
        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset),
                medianLabel.getPreferredSize());
        this.add(medianLabel, constrains);

        constrains = new Rectangle(xOffset, yOffset, medianValueLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, medianValueLabel.getPreferredSize().height);
        this.add(medianValueLabel, constrains);

        yOffset += hight;
        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset), meanLabel.getPreferredSize());
        this.add(meanLabel, constrains);

        constrains = new Rectangle(xOffset, yOffset, meanValueLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, meanValueLabel.getPreferredSize().height);
        this.add(meanValueLabel, constrains);

        yOffset += hight;
        constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset), maxLabel.getPreferredSize());
        this.add(maxLabel, constrains);

        constrains = new Rectangle(xOffset, yOffset, maxValueLabel.getPreferredSize().width
                + SimpleToolTipFigure.BORDER_PADDING, maxValueLabel.getPreferredSize().height);
        this.add(maxValueLabel, constrains);

        // yOffset now points just below the max row; it is both the details row's y and the height
        // of the fixed rows used for the final size.
        yOffset += hight;

        String details = StringUtils.getCodeForToolTip(type.getDescription());
        int detailsHeight = 0;
        int detailsWidth = 0;

        // When the text is empty, the details row is skipped and its width and height
        // contributions stay 0.
        if (!details.isEmpty()) {
            detailsLabel = new Label(details);
            detailsLabel.setFont(getFont());

            constrains = new Rectangle(new Point(SimpleToolTipFigure.BORDER_PADDING, yOffset),
                    detailsLabel.getPreferredSize());
            this.add(detailsLabel, constrains);

            detailsWidth = detailsLabel.getPreferredSize().width + SimpleToolTipFigure.BORDER_PADDING;
            detailsHeight = detailsLabel.getPreferredSize().height;
        }

        // For example, a type name of 120 px with xOffset 80 and values up to 60 px gives 140.
        // With no details, the preferred width is 140 plus BORDER_PADDING on each side.
        final int maxWidth = MathUtils.max(typeLabel.getPreferredSize().width,
                xOffset + minValueLabel.getPreferredSize().width, xOffset + maxValueLabel.getPreferredSize().width,
                xOffset + meanValueLabel.getPreferredSize().width, xOffset + medianValueLabel.getPreferredSize().width,
                detailsWidth);

        // Height is five rows of hight (yOffset) plus the details height and a bottom
        // BORDER_PADDING. With hight 16 and no details it is 80 + BORDER_PADDING.
        setPreferredSize(maxWidth + 2 * SimpleToolTipFigure.BORDER_PADDING, yOffset + detailsHeight
                + SimpleToolTipFigure.BORDER_PADDING);
    }
}
