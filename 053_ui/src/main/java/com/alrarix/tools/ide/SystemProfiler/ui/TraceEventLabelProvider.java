package com.alrarix.tools.ide.SystemProfiler.ui;

import com.alrarix.tools.ide.SystemProfiler.core.TraceEvent;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Images for trace events: a square in the colour of the event's class.
 */
public class TraceEventLabelProvider {
	static final RGB[] CLASS_COLORS = { new RGB(128, 128, 128), new RGB(0, 0, 0), new RGB(200, 0, 200),
			new RGB(220, 0, 0), new RGB(0, 160, 0), new RGB(0, 0, 220), new RGB(200, 140, 0), new RGB(0, 160, 200) };

	/**
	 * @param size the width and height of the square
	 */
	public static Image getEventImage(TraceEvent ev, int size) {
		// A class id outside 0 to 7 falls back to colour 0, so the index always stays within
		// CLASS_COLORS.
		int cls = ev.getClassId() >= 0 && ev.getClassId() < CLASS_COLORS.length ? ev.getClassId() : 0;
		// One image per class and size: class 3 at 16 pixels is cached as "event.3.16". Later
		// calls reuse it from the registry.
		String key = "event." + cls + "." + size; //$NON-NLS-1$ //$NON-NLS-2$
		ImageRegistry reg = SystemProfilerUIPlugin.getDefault().getImageRegistry();
		Image image = reg.get(key);
		if (image == null) {
			// This draws with a GC on the current display, so it must run on the UI thread.
			image = new Image(Display.getCurrent(), size, size);
			GC gc = new GC(image);
			gc.setBackground(new Color(CLASS_COLORS[cls]));
			gc.fillRectangle(0, 0, size, size);
			gc.dispose();
			reg.put(key, image);
		}
		return image;
	}
}
