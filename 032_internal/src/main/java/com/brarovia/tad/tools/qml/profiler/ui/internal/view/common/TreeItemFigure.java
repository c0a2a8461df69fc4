/*
 * Draws one tree row: a square expansion mark, as wide as the label is tall, followed by a
 * clickable label with the item's name. Clicking the mark flips the model's expanded flag, and
 * clicking the label calls the model's select. Callers read getPrefferedWidth for layout and can
 * pass mouse support, which is attached to the label alone.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.TreeItemModel;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class TreeItemFigure extends Figure {

	private final Clickable expandMarkFigure;
	private final Clickable labelFigure;
	private final int prefferedWidth;
	private final TreeItemModel itemModel;

	private class ExpansionMarkFigure extends Clickable {

		TreeItemModel item;

		/**
		 * The toggle listener is attached only if the item has children at construction, and later
		 * changes do not add it.
		 */
		ExpansionMarkFigure(int width, int height, TreeItemModel _item) {
			item = _item;
			setSize(new Dimension(width, height));
			if(item.hasChildrens()){
				addActionListener(new ActionListener() {

					@Override
                    public void actionPerformed(ActionEvent event) {
						item.setExpanded(!item.isExpanded());
					}
				});
			}
		}

		/**
		 * Expanded draws a filled black triangle with its right angle at the lower right, and
		 * collapsed draws a gray outline pointing right. For 15x15 bounds at (0,0) the thirds are
		 * 5, giving (10,5),(10,10),(5,10) expanded and (5,5),(5,12),(8,7) collapsed.
		 */
		@Override
		public void paintFigure(Graphics graphics) {
			if(!item.hasChildrens()){
				return;
			}
			Rectangle r = getBounds();

			int triangleWidth = r.width / 3;
			int triangleHeight = r.height / 3;
			if(item.isExpanded()){
				int aX = r.x + 2 * triangleWidth;
				int aY = r.y + triangleHeight;
				int bX = r.x + 2 * triangleWidth;
				int bY = r.y + 2 * triangleHeight;
				int cX = r.x + triangleWidth;
				int cY = r.y + 2 * triangleHeight;

				int[] points = new int[] {aX, aY, bX, bY, cX, cY};

				// Saving the state keeps the fill color set here from leaking into later painting.
				graphics.pushState();

				graphics.drawLine(aX, aY, bX, bY);
				graphics.drawLine(bX, bY, cX, cY);
				graphics.drawLine(cX, cY, aX, aY);

				graphics.setBackgroundColor(ColorConstants.black);
				graphics.fillPolygon(points);

				graphics.popState();
			}else {
				int aX = r.x + triangleWidth;
				int aY = r.y + triangleHeight;
				int bX = r.x + triangleWidth;
				int bY = r.y + triangleHeight + (int)(Math.sqrt(2) * triangleHeight);
				int cX = r.x + triangleWidth + (int)(Math.sqrt(0.5) * triangleWidth);
				int cY = r.y + r.height / 2;

				graphics.pushState();
				graphics.setForegroundColor(ColorConstants.gray);

				graphics.drawLine(aX, aY, bX, bY);
				graphics.drawLine(bX, bY, cX, cY);
				graphics.drawLine(cX, cY, aX, aY);

				graphics.popState();
			}
		}
	}

	public TreeItemFigure(IFigure parent, TreeItemModel _itemModel) {
		itemModel = _itemModel;
		setFont(parent.getFont());
		setLayoutManager(new XYLayout());
		Label label = new Label(itemModel.getName());
		label.setFont(getFont());
		label.setLabelAlignment(Label.LEFT);
		label.setRequestFocusEnabled(false);
		labelFigure = new Clickable(label);
		int height = label.getPreferredSize().height;
		int width = height;
		expandMarkFigure = new ExpansionMarkFigure(width, height, itemModel);
		expandMarkFigure.setRequestFocusEnabled(false);
		add(expandMarkFigure, new Rectangle(0, 0, width, height));
		// Provisional label width; setSize replaces this constraint with the width left after the
		// mark.
		add(labelFigure, new Rectangle(width, 0, width + label.getPreferredSize().width,
				height));
		prefferedWidth = width + label.getPreferredSize().width;

		labelFigure.addActionListener(new ActionListener() {

			@Override
            public void actionPerformed(ActionEvent event) {
				itemModel.select();
			}
		});
	}

	/**
	 * The label takes the remaining width: a 200-wide row with a 15-wide mark gives it 185,
	 * starting at x 15.
	 */
	@Override
	public void setSize(int width, int hight) {
		int markWidth = expandMarkFigure.getSize().width;
		setConstraint(labelFigure, new Rectangle(markWidth, 0, width - markWidth,
				hight));
		super.setSize(width, hight);
	}

	public int getPrefferedWidth() {
		return prefferedWidth;
	}

	@Override
	public String toString() {
		return "TreeItemFigure[" + "model=" + itemModel + //$NON-NLS-1$ //$NON-NLS-2$
				", prefferedWidth" + prefferedWidth + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setMouseActions(AbstractMouseSupport mouseSupport) {
		// Only the label receives these listeners; the expansion mark does not.
		labelFigure.addMouseListener(mouseSupport);
		labelFigure.addMouseMotionListener(mouseSupport);
	}
}
