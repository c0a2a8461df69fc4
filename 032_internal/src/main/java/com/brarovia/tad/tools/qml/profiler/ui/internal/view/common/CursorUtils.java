package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Helper methods for creating and caching SWT cursors.
 */
public class CursorUtils implements NativeResourceManager.Disposable {

    private static CursorUtils instance;

    public synchronized static CursorUtils getInstance() {
        if (instance == null) {
            instance = new CursorUtils();
            NativeResourceManager.getInstance().addDisposeListener(instance);
        }
        return instance;
    }

    /** Cursors cache */
    private final Map<Integer, Cursor> cursorCache = new HashMap<Integer, Cursor>();

    /**
     * Private constructor to guarantee a singleton behavior
     */
    private CursorUtils() {
    }

    /**
     * Returns a new transparent SWT cursor built from image data.
     */
    public static Cursor getTransparentCursor() {

        // Display.getCurrent() is null off the UI thread, so this must be called on the UI thread.
        Display display = Display.getCurrent();
        Color white = display.getSystemColor( SWT.COLOR_WHITE );
        Color black = display.getSystemColor( SWT.COLOR_BLACK );


        PaletteData palette = new PaletteData( new RGB[]{ white.getRGB(), black.getRGB() } );
        // A 16x16 one-bit image that is all pixel 0; pixel 0 is marked transparent, so the whole
        // cursor is invisible.
        ImageData sourceData = new ImageData( 16, 16, 1, palette );
        sourceData.transparentPixel = 0;
        // Not cached, so the caller owns this cursor and must dispose it.
        Cursor cursor = new Cursor(display, sourceData, 0, 0);

        return cursor;
    }

    /**
     * Sets the cursor of the given style on the figure, unless it is already set.
     */
    public static void changeCursor(Figure figure, int cursorStyle) {
        Cursor cursor = CursorUtils.getInstance().getCursor(figure, cursorStyle);
        // Identity comparison works because cursors come from the cache and the same style always
        // returns the same instance.
        if(figure.getCursor() == cursor){
            return;
        }
        figure.setCursor(cursor);
    }

    /**
     * Obtains specified cursor from cache or creates new cursor
     */
    private synchronized Cursor getCursor(Figure figure, int cursorStyle) {
        // Keyed only by style; the figure argument has no effect on which cursor is returned.
        if(this.cursorCache.containsKey(cursorStyle)){
            return cursorCache.get(cursorStyle);
        }
        else{
            org.eclipse.swt.graphics.Cursor cursor = new org.eclipse.swt.graphics.Cursor(Display.getCurrent(), cursorStyle);
            cursorCache.put(cursorStyle, cursor);
            return cursor;
        }
    }

    @Override
    public synchronized void dispose() {
        for(Cursor cursor : cursorCache.values()){
            cursor.dispose();
        }
        cursorCache.clear();
    }
}
