/*
 * Draws a profiler timeline in three panes: tree item labels with a scroll bar on the left, a
 * timescale header over a time-scaled area of item figures on the right, and a preview strip along
 * the bottom. Model events drive the layout. "data" rebuilds every figure through updateData, row,
 * scroll and selection events run the full updateScene, and time-window and span-selection events
 * only refresh item figures. Subclasses supply the item figures, label figures and preview figure
 * through abstract hooks. Every time-to-point conversion depends on paintXOffset and the model's
 * time window, so updateVisibleTreeItemList must run before anything is positioned.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeModel;
import com.brarovia.tad.tools.qml.profiler.ui.internal.view.utils.TimeUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScrollBar;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractThreePaneFigure extends Figure
{
	public static final int SCALE_LABEL_HIGHT = 20; //Timeline label text margin
	public static final int TREE_ITEM_SHIFT = 10; //Left shift amount for nested elements
	public static final int TREE_ITEM_Y_OFFSET = 20; // Offset from beginning Y coordinate for the event field.
	public static final int SCALE_LABEL_OFFSET = 3; // time label margin for the color stripes.
	public static final int CURSOR_LABEL_X_OFFSET = 20; // horizontal distance between the cursor line and its time label.
	public static final int PREVIEW_MOUSE_SCROLL_FACTOR = 10;

	/**
	 * Pairs one tree item model with its label figure, which stays null until addTreeItemFigures
	 * assigns it and is reset to null by removeTreeItemLabelFigures.
	 */
	protected abstract class AbstractItemFigures
	{

		public AbstractItemFigures(TreeItemModel item)
		{
			itemModel = item;
		}

		public final TreeItemModel itemModel;
		public TreeItemFigure treeItemFigure = null;
	}

	protected ProfilerModel model;
	protected TreeModel treeModel;
	/**
	 * Rebuilt by addTreeItems on every updateData. A position in this list is compared directly
	 * with treeModel's selected item index.
	 */
	protected final ArrayList<AbstractItemFigures> allItemsList = new ArrayList<AbstractItemFigures>();
	/**
	 * Set while updateSize changes the model's window size, so updateScene and
	 * updateSceneFiguresOnly return at once for events fired during that change. A single
	 * updateScene follows instead.
	 */
	private boolean ignoreUpdate = false;

	/**
	 * Width of the left pane in points and the x at which time zero of the window is drawn,
	 * recomputed on every updateScene.
	 */
	protected int paintXOffset = 0;
	/**
	 * Height of the bottom preview pane. The timeline area ends at the figure height minus this.
	 */
	private int paintPreviewHight = 0;
	private int lastTimelineWidth = 0; // timeline pane width at the previous updateSize.
	private final int treeItemHeight; // height of the tree timeline.

	private AbstractPreviewFigure previewFigure;
	protected final DragAndDropFigure figuresBackground;

	private ScrollBar scrollBarFigure;
	private final Label labelElapsedTime;
	private final Label labelWidthUtil;

	private final TimescaleGenerator mTimescaleGenerator;
	private Point cursorPosition;
	/**
	 * Y of the selected row's label, or -1 when the selected row is not among the displayed
	 * labels.
	 */
	private int selectedItemY;

	protected AbstractThreePaneFigure(Composite parent, ProfilerModel model, TreeModel treeModel, int treeItemHeight)
	{
		super();
		setFont(parent.getFont());
		setLayoutManager(new XYLayout());

		labelElapsedTime = new Label("");
		labelElapsedTime.setFont(getFont());
		labelElapsedTime.setLabelAlignment(PositionConstants.LEFT);
		add(labelElapsedTime);

		labelWidthUtil = new Label("");
		labelWidthUtil.setFont(getFont());

		this.model = model;
		this.treeModel = treeModel;
		this.treeItemHeight = treeItemHeight;

		// labelWidthUtil is never added as a child; it only measures text widths through its
		// preferred size.
		mTimescaleGenerator = new TimescaleGenerator(labelWidthUtil, 3);

		PropertyChangeListener updateSceneListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				updateScene();
			}
		};
		PropertyChangeListener updateSceneFiguresOnlyListener = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				updateSceneFiguresOnly();
			}
		};

		this.treeModel.addPropertyChangeListener("items", updateSceneListener);
		this.treeModel.addPropertyChangeListener("visibleIndexBegin", updateSceneListener);
		this.model.addPropertyChangeListener("data", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				updateData();
			}
		});
		this.model.addPropertyChangeListener("timeWindow", updateSceneFiguresOnlyListener);
		this.treeModel.addPropertyChangeListener("selectedItemIndex", updateSceneListener);
		this.model.addPropertyChangeListener("selectedSpanIndex", updateSceneFiguresOnlyListener);

		// The scroll bar and preview must exist before any updateScene, because the layout reads
		// the scroll bar's preferred width and the preview's item height.
		addScrollBarFigure();
		addPreviewFigure();

		figuresBackground = new DragAndDropFigure(model);
		add(figuresBackground, new Rectangle(0, 0, 0, 0));

		// The drag distance arrives in points and moves the time window by the matching number of
		// nanoseconds.
		figuresBackground.addPropertyChangeListener("dragPosition", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				setTimeWindowBeginInPoints((Integer) evt.getNewValue());
			}
		});

		figuresBackground.addPropertyChangeListener("mousePosition", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				changeCursorPosition((Point) evt.getNewValue());
			}
		});
	}

	/**
	 * With no data the cursor is cleared without a repaint, so no cursor line or time label is
	 * drawn.
	 */
	private void changeCursorPosition(Point newPosition)
	{
		if (model.getData().isEmpty())
		{
			cursorPosition = null;
			return;
		}
		cursorPosition = newPosition;
		repaint();
	}

	/**
	 * Points per nanosecond across the timeline pane. With width 1100, paintXOffset 100 and a
	 * 1,000,000 ns window, the scale is 0.001, so one point is 1000 ns.
	 */
	private double getScale()
	{
		double scale = (double) (getSize().width - paintXOffset) / model.getTimeWindowSize();
		assert (scale > 0);
		return scale;
	}

	private void setTimeWindowBeginInPoints(int points)
	{
		// At scale 0.001, a 50-point drag gives 50,000 ns, so a window beginning at 200,000 moves
		// to 150,000.
		long nanosec = (long) (points / getScale());
		// The cast truncates toward zero. A negative drag moves the window forward.
		assert (nanosec >= 0 || points < 0);
		long oldTimeWindowBegin = model.getTimeWindowBegin();
		long timeWindowBegin = oldTimeWindowBegin - nanosec;
		if (timeWindowBegin < 0L)
		{
			timeWindowBegin = 0;
		}
		// This cap runs after the clamp to zero, so it takes precedence when both apply.
		if (timeWindowBegin + model.getTimeWindowSize() > model.getMaxTimestamp())
		{
			timeWindowBegin = model.getMaxTimestamp() - model.getTimeWindowSize();
		}

		// The model is only set on a real change, which avoids firing "timeWindow" for drags
		// clamped at an edge.
		if (oldTimeWindowBegin != timeWindowBegin)
		{
			model.setTimeWindowBegin(timeWindowBegin);
		}
	}

	public void updateData()
	{
		// Old figures are removed before the list is cleared, because both removals iterate
		// allItemsList.
		removeItemFigures();
		removeTreeItemLabelFigures();
		allItemsList.clear();

		addTreeItems();
		addTreeItemFigures();
		addItemFigures();

		// Removing and re-adding moves the preview to the end of the child list, so draw2d paints
		// it after the newly added item figures.
		remove(previewFigure);
		add(previewFigure, new Rectangle(0, 0, 0, 0));

		labelElapsedTime.setText(String.format(Messages.ProfilerFigure_Time,
				TimeUtils.getTimestampAsStringWithPrecision(model.getMaxTimestamp(), TimeUtils.TimestampPrecision.SEC)));

		updateScene();
	}

	public void updateSize()
	{
		try
		{
			ignoreUpdate = true;
			// The window is scaled by the change in timeline width, so the window keeps its points
			// per nanosecond on resize. The window is then capped so it does not extend past the
			// maximum timestamp.
			int timelineWidth = getSize().width - paintXOffset;
			long newTimeWindowSize = model.getTimeWindowSize();
			if (lastTimelineWidth > 0 && timelineWidth > 0)
				newTimeWindowSize = (long) ((double) newTimeWindowSize * timelineWidth / lastTimelineWidth);
			if (timelineWidth > 0)
				lastTimelineWidth = timelineWidth;
			if (newTimeWindowSize > model.getMaxTimestamp() - model.getTimeWindowBegin())
				newTimeWindowSize = model.getMaxTimestamp() - model.getTimeWindowBegin();
			model.setTimeWindowSize(newTimeWindowSize);
		}
		finally
		{
			// The reset sits in finally so an exception from the model cannot leave scene updates
			// suppressed.
			ignoreUpdate = false;
		}
		updateScene();
		previewFigure.updateSize();
	}

	@Override
	public void paintFigure(Graphics graphics)
	{
		Rectangle r = getBounds();
		int yMax = r.height - paintPreviewHight;
		graphics.pushState();
		// The white area lies between the header line and the preview, right of the left pane.
		int[] points = new int[] { paintXOffset, SCALE_LABEL_HIGHT, r.width, SCALE_LABEL_HIGHT, r.width, yMax, paintXOffset, yMax };
		graphics.setBackgroundColor(ColorConstants.white);
		graphics.fillPolygon(points);
		graphics.setBackgroundColor(ColorConstants.black);
		graphics.setLineWidth(1);
		graphics.setLineStyle(Graphics.LINE_SOLID);
		graphics.setForegroundColor(ColorConstants.lightGray);
		graphics.drawLine(0, SCALE_LABEL_HIGHT, r.width, SCALE_LABEL_HIGHT);
		graphics.drawLine(paintXOffset, 0, paintXOffset, yMax);
		graphics.setForegroundColor(ColorConstants.white);
		graphics.setLineWidth(2);
		// With treeItemHeight 20, the white separators in the left pane fall at y 40, 60 and so
		// on, down to the preview.
		for (int i = SCALE_LABEL_HIGHT + treeItemHeight; i <= yMax; i += treeItemHeight)
		{
			graphics.drawLine(0, i, paintXOffset, i);
		}
		graphics.popState();

		// Row highlights are painted here, under the child figures, while the cursor line and time
		// labels come from paintBorder, which draw2d paints after the children.
		paintLineSelection(graphics);
		paintCursorLineSelection(graphics);
	}

	@Override
	public void paintBorder(Graphics graphics)
	{
		graphics.pushState();
		graphics.setLineWidth(1);
		graphics.setLineStyle(Graphics.LINE_SOLID);

		paintTimescale(graphics);
		// The subclass selection is only drawn when the selected row is among the displayed
		// labels.
		if (selectedItemY != -1)
		{
			paintSelection(graphics);
		}

		paintCursorTimeSelection(graphics);
		graphics.popState();
	}

	protected abstract void paintSelection(Graphics graphics);

	private void paintLineSelection(Graphics graphics)
	{
		if (treeModel.getSelectedItemIndex() == -1 || selectedItemY == -1)
			return;
		Rectangle r = getBounds();
		graphics.pushState();
		graphics.setLineStyle(Graphics.LINE_DOT);

		graphics.setBackgroundColor(ColorUtils.getSelectionColor());
		graphics.fillRectangle(0, selectedItemY, r.width, treeItemHeight);
		graphics.popState();
	}

	private void paintTimescale(Graphics graphics)
	{
		Rectangle r = getBounds();
		int yMax = r.height - paintPreviewHight;
		// The clip is set outside this method's push and pop, so it stays in effect for
		// paintSelection and the cursor drawing until paintBorder pops its state.
		graphics.clipRect(new Rectangle(paintXOffset, 0, r.width - paintXOffset, yMax));
		long timeStep = mTimescaleGenerator
				.getScaleStepAsTime(r.width - paintXOffset, model.getTimeWindowBegin(), model.getTimeWindowSize(), getScale());
		graphics.pushState();
		if (timeStep != 0)
		{
			// The first tick is the window begin rounded down to a multiple of the step. With step
			// 500 and begin 1200, ticks are 1000, 1500, 2000, and j starts at 2.
			long timestamp = (model.getTimeWindowBegin() / timeStep) * timeStep;
			long j = model.getTimeWindowBegin() / timeStep;
			while (timestamp <= model.getTimeWindowBegin() + model.getTimeWindowSize())
			{
				int x = nanoSecondsToPositionPoints(timestamp - model.getTimeWindowBegin()) + paintXOffset;
				// Only ticks at even multiples of the step get a grid line and a label. In that
				// example, 1000 and 2000 are drawn, and 1000 lands left of the pane and is
				// clipped.
				if ((j % 2) == 0)
				{
					graphics.setLineStyle(Graphics.LINE_DOT);
					graphics.setForegroundColor(ColorConstants.lightGray);
					graphics.drawLine(x, 0, x, yMax);
					String timestampText = TimeUtils.getScaleTimestampAsString(timestamp, timeStep);
					graphics.setForegroundColor(ColorConstants.black);
					graphics.drawString(timestampText, x + SCALE_LABEL_OFFSET, 0);
				}
				timestamp += timeStep;
				j++;
			}
		}
		graphics.popState();
	}

	private void paintCursorTimeSelection(Graphics graphics)
	{
		graphics.pushState();
		if (cursorPosition != null && cursorPosition.x != -1)
		{
			Rectangle r = getBounds();
			int yMax = r.height - paintPreviewHight;
			graphics.setLineStyle(Graphics.LINE_DOT);
			graphics.setForegroundColor(ColorConstants.gray);
			graphics.setLineWidth(1);
			graphics.drawLine(cursorPosition.x, 0, cursorPosition.x, yMax);

			int adjustedCursorPosition = cursorPosition.x - paintXOffset;
			// Over the left pane, the shown time is clamped to the window begin.
			if (adjustedCursorPosition < 0) adjustedCursorPosition = 0;
			long timestamp = model.getTimeWindowBegin() + pointsToNanoseconds(adjustedCursorPosition);
			String timestampText = TimeUtils.getTimestampAsString(timestamp);
			graphics.setForegroundColor(ColorConstants.black);
			int x = cursorPosition.x + CURSOR_LABEL_X_OFFSET;
			labelWidthUtil.setText(timestampText);
			// The label sits 20 points right of the line and flips to the left when it would cross
			// the right edge. With width 1000, cursor x 900 and label width 120, 1040 overflows,
			// so x becomes 760.
			if (labelWidthUtil.getPreferredSize().width + x > r.width) x = cursorPosition.x - CURSOR_LABEL_X_OFFSET
					- labelWidthUtil.getPreferredSize().width;
			graphics.drawString(timestampText, x, cursorPosition.y);
		}
		graphics.popState();
	}

	private void paintCursorLineSelection(Graphics graphics)
	{
		if (cursorPosition == null || cursorPosition.x == -1)
			return;
		Rectangle r = getBounds();
		if (cursorPosition.y - r.y <= SCALE_LABEL_HIGHT) return;
		graphics.pushState();
		graphics.setLineStyle(Graphics.LINE_DOT);
		graphics.setBackgroundColor(ColorUtils.getSelectionColor());
		// With bounds y 0, rows 20 high and cursor y 65, the line is (65-20)/20 = 2 and the band
		// starts at y 60. This matches the label rows because TREE_ITEM_Y_OFFSET equals
		// SCALE_LABEL_HIGHT.
		int line = (cursorPosition.y - r.y - SCALE_LABEL_HIGHT) / treeItemHeight;
		graphics.fillRectangle(0, SCALE_LABEL_HIGHT + line * treeItemHeight, r.width, treeItemHeight);
		graphics.popState();
	}

	/**
	 * @return maximuim width of the Tree timeline label.
	 */
	protected abstract int getMaximWidthForTreeItemLabels();

	/**
	 * Calculates X and Y offset. X in case then time line has new elements (Timeline label width has been updated). Y is number of first and
	 * last elements that assumed to be drawn.
	 */
	private void updateVisibleTreeItemList()
	{
		// The offset starts at the elapsed-time label width and grows to the widest indented label
		// among visible non-root items. It is capped at 1.5 times the subclass maximum, then
		// widened by 1.5 scroll bar widths. Example: maximum 200 gives cap 300, and a level-3
		// label 180 wide gives 200. With a 16-point scroll bar, the offset is 224.
		paintXOffset = labelElapsedTime.getPreferredSize().width;
		int maxPaintXOffset = getMaximWidthForTreeItemLabels();
		maxPaintXOffset += maxPaintXOffset / 2;

		int visibleSize = 0;
		int visibleIndexBegin = treeModel.getVisibleIndexBegin();
		int visibleIndexEnd = treeModel.getVisibleIndexEnd(); // Returns absolute index. (index among all visible items)
		for (AbstractItemFigures itemInfo : allItemsList)
		{
			// Items without a parent and hidden items are skipped, so each counted item must
			// already have a label figure.
			if (itemInfo.itemModel.getParent() == null || !itemInfo.itemModel.isVisible())
				continue;
			int newOffset = (itemInfo.itemModel.getLevel() - 1) * TREE_ITEM_SHIFT
					+ itemInfo.treeItemFigure.getPrefferedWidth();
			if (paintXOffset < newOffset)
				paintXOffset = newOffset;
			visibleSize++;
		}
		if (paintXOffset > maxPaintXOffset)
			paintXOffset = maxPaintXOffset;
		paintXOffset += 1.5 * scrollBarFigure.getPreferredSize().width;

		if (visibleSize == 0)
		{
			paintPreviewHight = 0;
			visibleIndexEnd = 0;
		}

		Rectangle bounds = getBounds();
		// Each displayed line costs one timeline row plus one preview row, because the preview
		// grows with the row count. Height 445 leaves 400 points, which with rows of 20 and
		// preview items of 5 gives 16 lines.
		int availableHight = bounds.height - SCALE_LABEL_HIGHT - 5 /* top */ - 10 /* left(right) */- 10 /* bottom left */;
		double lines = availableHight <= 0 //
				? 0
				: (double) availableHight / (treeItemHeight + previewFigure.getPreviewItemHeight());
		if (lines > visibleSize)
		{
			visibleIndexBegin = 0;
			visibleIndexEnd = visibleSize;
		} else
		{
			// With 16.4 lines, begin 10 and 20 visible items, the end would be 27 and is clamped
			// to 20.
			visibleIndexEnd = visibleIndexBegin + (int) Math.ceil(lines);
			if (visibleIndexEnd >= visibleSize) visibleIndexEnd = visibleSize;
		}

		// The model keeps these values, and the later layout steps read them back from it.
		treeModel.setVisible(visibleIndexBegin, visibleIndexEnd, visibleSize, lines);

		int linesHight = lines > visibleSize ? visibleSize : (int) Math.ceil(lines);
		// The preview height is 27 points of margins plus one preview item per displayed line.
		// Sixteen lines of 5 points give 107.
		paintPreviewHight = 10 + linesHight * previewFigure.getPreviewItemHeight() + 10 + 6 + 1; //border
	}

	/**
	 * Handle mouse scroll.
	 */
	public void handleMouseScroll(MouseEvent event)
	{
		int x = event.x < 0 ? 0 : event.x;
		int y = event.y < 0 ? 0 : event.y;
		// Integer division truncates, so counts from -2 to 2 produce no scroll or zoom.
		int count = event.count / 3;

		if (x <= paintXOffset && y < getSize().height - paintPreviewHight)
		{
			// Over the left pane, a positive count lowers the scroll value, moving the rows toward
			// the top.
			if (scrollBarFigure.isVisible()) scrollBarFigure.setValue(scrollBarFigure.getValue() + (-1) * count);
		} else if (y < getSize().height - paintPreviewHight)
		{
			zoomOnPoint(x, count);
		} else
		{
			previewFigure.zoomOnPoint(x, count);
		}
	}

	/**
	 * Zoom in on specified point by specified count.
	 */
	private void zoomOnPoint(int x, int count)
	{
		// The time under the pointer stays the zoom anchor. The zoom repeats once per count while
		// the model allows it, and a count of 0 zooms nothing.
		double factor = count > 0 ? ProfilerModel.ZOOM_IN_FACTOR : ProfilerModel.ZOOM_OUT_FACTOR;
		long timePoint = model.getTimeWindowBegin() + pointsToNanoseconds(x - paintXOffset);
		for (int i = 0; i < Math.abs(count) && model.canZoom(factor); i++)
		{
			model.zoom(factor, timePoint);
		}
	}

	/**
	 * Updates elapsed time label.
	 */
	private void updateElapsedTimeLabel()
	{
		Rectangle labelConstrains = new Rectangle(0, 0, paintXOffset, SCALE_LABEL_HIGHT);
		setConstraint(labelElapsedTime, labelConstrains);
	}

	/**
	 * Updates elapsed time label and all tree items labels.
	 */
	private void updateTreeItemLabelFigures()
	{
		updateElapsedTimeLabel();

		int y = TREE_ITEM_Y_OFFSET; // Offset on start for timeline.
		int visibleIndex = 0;
		selectedItemY = -1;
		for (int i = 0; i < allItemsList.size(); i++)
		{
			AbstractItemFigures item = allItemsList.get(i);
			// visibleIndex counts only visible items. Labels are shown for visible indexes from
			// begin through end inclusive, stacked downward from y 20.
			if (!item.itemModel.isVisible() || visibleIndex < treeModel.getVisibleIndexBegin()
					|| visibleIndex >= treeModel.getVisibleIndexEnd() + 1)
			{
				item.treeItemFigure.setVisible(false);
			} else
			{
				int x = (item.itemModel.getLevel() - 1) * TREE_ITEM_SHIFT; // Hierarchy levels indentation
				// The label width excludes the scroll bar, which sits at the right edge of the
				// left pane.
				int width = paintXOffset - scrollBarFigure.getPreferredSize().width; // Minus the scroll bar
				Rectangle constrains = new Rectangle(x, y, width - x, treeItemHeight);
				item.treeItemFigure.setSize(width - x, treeItemHeight); // Tell the label that the size has been adjusted
				setConstraint(item.treeItemFigure, constrains);
				item.treeItemFigure.setVisible(true);
				if (i == treeModel.getSelectedItemIndex()) selectedItemY = y;
				y += treeItemHeight;
			}

			if (item.itemModel.isVisible())
			{
				visibleIndex++;
			}
		}
	}

	/**
	 * Maps the selected list index to its position among visible items. The result is -1 when
	 * nothing is selected or the selection is hidden.
	 */
	private int getSelectedLineIndex()
	{
		int visibleIndex = 0;
		for (int i = 0; i < allItemsList.size(); i++)
		{
			AbstractItemFigures item = allItemsList.get(i);
			if (item.itemModel.isVisible())
			{
				if (i == treeModel.getSelectedItemIndex()) return visibleIndex;
				visibleIndex++;
			}
		}
		return -1;
	}

	public void scrollToSelectedLine()
	{
		int index = getSelectedLineIndex();
		if (index == -1) return;
		// The end is exclusive here, so a row at the end index is treated as off-screen.
		if (index >= treeModel.getVisibleIndexBegin() && index < treeModel.getVisibleIndexEnd()) return;
		treeModel.scrollToLine(index);
	}

	/**
	 * Adds tree item label figures.
	 */
	protected abstract void addTreeItemFigures();

	private void addScrollBarFigure()
	{
		scrollBarFigure = new ScrollBar();
		scrollBarFigure.setHorizontal(false);
		scrollBarFigure.setMinimum(0);
		scrollBarFigure.setValue(treeModel.getVisibleIndexBegin());
		scrollBarFigure.setExtent(treeModel.getVisibleIndexEnd() - treeModel.getVisibleIndexBegin()); // Size of the movable part
		scrollBarFigure.setStepIncrement(1);
		scrollBarFigure.setEnabled(true);

		// Every value change, from dragging, mouse wheel or updateScrollBarFigure, is forwarded to
		// treeModel.scrollToLine.
		scrollBarFigure.getRangeModel().addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent event)
			{
				if (event.getPropertyName().equals("value"))
				{
					treeModel.scrollToLine((Integer) event.getNewValue());
				}
			}
		});

		add(scrollBarFigure, new Rectangle(0, 0, 0, 0));
	}

	/**
	 * Add preview figure.
	 */
	private void addPreviewFigure()
	{
		if (previewFigure != null) remove(previewFigure);
		// This hook runs from the superclass constructor, before subclass field initializers have
		// run.
		previewFigure = getPreviewFigure();
		add(previewFigure, new Rectangle(0, 0, 0, 0));
	}

	/**
	 * @return preview figure.
	 */
	protected abstract AbstractPreviewFigure getPreviewFigure();

	/**
	 * Updates scroll bar.
	 */
	private void updateScrollBarFigure()
	{
		if (scrollBarFigure == null) addScrollBarFigure();

		// The bar is hidden when there are no items or all of them fit.
		if (treeModel.getVisibleSize() == 0 || treeModel.getVisibleSize() < treeModel.getVisibleLines())
		{
			scrollBarFigure.setVisible(false);
		} else
		{
			// The value is only set when it differs, so no redundant scrollToLine call is
			// triggered.
			if (scrollBarFigure.getValue() != treeModel.getVisibleIndexBegin())
			{
				scrollBarFigure.setValue(treeModel.getVisibleIndexBegin());
			}
			scrollBarFigure.setVisible(true);
			scrollBarFigure.setMaximum(treeModel.getVisibleSize());
			scrollBarFigure.setExtent((int) Math.floor(treeModel.getVisibleLines()));
			scrollBarFigure.setPageIncrement((int) Math.floor(treeModel.getVisibleLines()));
			int width = scrollBarFigure.getPreferredSize().width;
			Rectangle r = getBounds();
			int hight = r.height - paintPreviewHight - SCALE_LABEL_HIGHT;

			// The bar spans the right edge of the left pane, from the header down to the preview.
			Rectangle constrains = new Rectangle(paintXOffset - width, SCALE_LABEL_HIGHT, width, hight);
			setConstraint(scrollBarFigure, constrains);
		}
	}

	private void removeTreeItemLabelFigures()
	{
		for (AbstractItemFigures itemInfo : allItemsList)
		{
			// Only figures still parented here are removed, and their references are cleared so
			// they are not removed twice.
			if (itemInfo.treeItemFigure != null && itemInfo.treeItemFigure.getParent() == this)
			{
				remove(itemInfo.treeItemFigure);
				itemInfo.treeItemFigure = null;
			}
		}
	}

	protected abstract void addTreeItems();

	protected int nanoSecondsToPositionPoints(long nanoSeconds)
	{
		// At scale 0.001, 1,500,000 ns becomes 1500 points.
		return (int) Math.floor(nanoSeconds * getScale());
	}

	protected int nanoSecondsToDimensionPoints(long nanoSeconds)
	{
		return (int) Math.floor(nanoSeconds * getScale());
	}

	protected long pointsToNanoseconds(int points)
	{
		// The cast truncates toward zero, so at scale 0.001, 1999 points gives 1,999,000 ns.
		return (long) (points / getScale());
	}

	protected abstract void updateItemFigures();

	protected abstract void addItemFigures();

	protected abstract void removeItemFigures();

	/**
	 * Updates all content. Occurs after tree item changes, scrolling, selection, data changes and resizing.
	 */
	protected void updateScene()
	{
		if (ignoreUpdate) return;
		// This step runs first because it sets paintXOffset and paintPreviewHight, which every
		// later step and the item figures read.
		updateVisibleTreeItemList();
		updateTreeItemLabelFigures();
		updateScrollBarFigure();
		updateFiguresBackground();
		updateItemFigures();
		updatePreview();

		repaint();
	}

	/**
	 * Updates only spans content. Occurs after time window changes and span selection
	 */
	private void updateSceneFiguresOnly()
	{
		if (ignoreUpdate) return;
		updateItemFigures();
		repaint();
	}

	private void updatePreview()
	{
		// The preview spans the parent's full width at the bottom of the parent's height.
		int width = getParent().getSize().width;
		int height = getParent().getSize().height;
		previewFigure.setSize(width, paintPreviewHight);
		previewFigure.setPreferredSize(width, paintPreviewHight);
		Rectangle constrains = new Rectangle(new Point(0, height - paintPreviewHight), previewFigure.getSize());
		setConstraint(previewFigure, constrains);
	}

	private void updateFiguresBackground()
	{
		// The background covers the timeline pane, right of the left pane and above the preview.
		int width = getParent().getSize().width - paintXOffset;
		int height = getParent().getSize().height - paintPreviewHight;

		figuresBackground.setSize(width, height);
		Rectangle constrains = new Rectangle(new Point(paintXOffset, 0), figuresBackground.getSize());
		setConstraint(figuresBackground, constrains);
	}
}
