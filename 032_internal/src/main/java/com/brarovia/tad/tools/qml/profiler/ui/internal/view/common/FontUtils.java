package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class FontUtils implements NativeResourceManager.Disposable {

    private static FontUtils instance;

    public synchronized static FontUtils getInstance() {
        if (instance == null) {
            instance = new FontUtils();
            NativeResourceManager.getInstance().addDisposeListener(instance);
        }
        return instance;
    }

    private final HashMap<Font, Font> fontCache = new HashMap<Font, Font>();

    private FontUtils() {
    }

    /**
     * Returns font, corresponding to the provided one, but only bold.
     * The results are cached, and the disposer takes care of releasing all the fonts.
     *
     * @param font from which to base the bold font.
     * @return The corresponding bold font.
     */
    public static Font getBoldFont(Font font) {
        return FontUtils.getInstance().makeBoldFont(font);
    }

    /**
     * Makes the bold font for the provided one.
     * If the font was already created, the font is reused.
     *
     * @param font The font for which the provided font is based on.
     * @return The new or preexisting bold font.
     */
    private synchronized Font makeBoldFont(Font font) {
        // Keyed by the source Font, so each distinct base font produces a single bold copy that is
        // disposed with the cache.
        if (fontCache.containsKey(font)) {
            return fontCache.get(font);
        } else {
            FontData[] fontData = font.getFontData();
            for (int i = 0; i < fontData.length; i++) {
                // Changes the copies returned by getFontData, not the source font.
                fontData[i].setStyle(SWT.BOLD);
            }
            Font newFont = new Font(null, fontData);
            fontCache.put(font, newFont);
            return newFont;
        }
    }

    @Override
    public synchronized void dispose() {
        for(Font font : fontCache.values()) {
            font.dispose();
        }
        fontCache.clear();
    }
}
