/*
 * Hosts the three-pane figure in a double-buffered SWT canvas through a draw2d LightweightSystem.
 * Canvas resizes are forwarded to updateSize and mouse wheel events to handleMouseScroll.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.model.ProfilerModel;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class AbstractView extends Canvas
{
	private final AbstractThreePaneFigure mainFigure;

	public AbstractView(Composite parent, ProfilerModel model)
	{
		super(parent, SWT.DOUBLE_BUFFERED);
		// createMainFigure runs inside this superclass constructor, before subclass field
		// initializers, so it can rely only on its arguments.
		mainFigure = createMainFigure(parent, model);

		LightweightSystem lws = new LightweightSystem(this);
		lws.setContents(mainFigure);

		addListener(SWT.Resize, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				mainFigure.updateSize();
			}
		});

		addMouseWheelListener(new MouseWheelListener()
		{
			@Override
			public void mouseScrolled(MouseEvent e)
			{
				mainFigure.handleMouseScroll(e);
			}
		});
	}

	protected abstract AbstractThreePaneFigure createMainFigure(Composite parent, ProfilerModel model);
}
