package com.alrarix.tools.swt;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Point;

/**
 * An action of a {@link GraphCanvas}'s context menu, told before the menu opens which series and
 * data point are under the pointer.
 */
public interface IGraphCanvasAction extends IAction {

	/**
	 * @param data the series nearest to the pointer, or null outside the plot
	 * @param point the data point (index, value) under the pointer, or null outside the plot
	 */
	void updateSelection(GraphCanvas graph, IGraphCanvasData data, Point point);
}
