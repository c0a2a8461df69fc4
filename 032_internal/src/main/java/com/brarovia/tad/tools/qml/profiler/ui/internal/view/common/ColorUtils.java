package com.brarovia.tad.tools.qml.profiler.ui.internal.view.common;

import com.brarovia.tad.tools.qml.profiler.ui.internal.editor.NativeResourceManager;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Helper methods for creating and caching SWT colors.
 */
public class ColorUtils implements NativeResourceManager.Disposable {

    private static ColorUtils instance;

    /**
     * Lazily creates the shared instance and registers it once with NativeResourceManager, so all
     * cached colors are disposed together; synchronized so two threads cannot both create and
     * register an instance.
     */
    public synchronized static ColorUtils getInstance() {
        if (instance == null) {
            instance = new ColorUtils();
            NativeResourceManager.getInstance().addDisposeListener(instance);
        }
        return instance;
    }

    /** Colors cache (for faster performance) */
    private final Map<RGB, Color> colorCache = new HashMap<RGB, Color>();
    /**
     * Added to each channel of the light gray constant to get a lighter selection color; any
     * channel value above 255 would be rejected when the color is created.
     */
    private static final int SELECTION_COLOR_OFFSET = 40;

    /**
     * Private constructor to guarantee a singleton behavior
     */
    private ColorUtils() { }

    /**
     * Generates a color for a given duration value, regarding the maximum
     * duration. The hue is fixed and the saturation grows with the ratio
     * of duration to maximum duration.
     *
     * @param  duration     duration of the event
     * @param  maxDuration  maximum duration
     * @return              RGB color for provided duration
     */
    private static Color getColor(long duration, long maxDuration)
    {
        // 0 <= proportion <= 1
        double proportion = duration * 1./maxDuration;

        // 50 <= saturation <= 150
        int saturation = (int)(proportion * 100.) + 50;

        // hue is always blue
        return convertHsvToRgb(150, saturation, 255);
    }

    /**
     * Generates a color from HSV color model values
     * <p>
     * @param h   Hue, 0 <= h <= 255
     * @param s   Saturation, 0 <= s <= 255
     * @param v   Brightness, 0 <= v <= 255
     * @return    RGB Color
     */
    private static Color convertHsvToRgb(int h, int s, int v)
    {
        double r = 0;
        double g = 0;
        double b = 0;

        // 0 <= hue < 1.0
        double hue = h / 256.;
        // 0 <= s < 1.0
        double saturation = s / 256.;
        // 0 <= v < 1.0
        double value = v / 256.;

        // Zero saturation gives a gray, where red, green and blue all equal the brightness and hue
        // has no effect.
        if (saturation == 0) {
            b = g = r = value;
        } else {
            // Splits the hue circle into six sectors; i picks the sector and f is the position
            // inside it. For example, h = 150 gives hue 150/256 * 6 = 3.52, so i = 3 and f = 0.52.
            hue = hue * 6.0;
            int i = (int) Math.floor(hue);
            double f = hue - i;
            double p = value * (1.0 - saturation);
            double q = value * (1.0 - saturation * f);
            double t = value * (1.0 - saturation * (1.0 - f));

            // Because hue is below 1.0 before scaling, i stays in 0..5, so the default branch is
            // only reached if the ranges on the inputs are broken.
            switch(i)
            {
                case 0:
                    r = value;
                    g = t;
                    b = p;
                break;

                case 1:
                    r = q;
                    g = value;
                    b = p;
                break;

                case 2:
                    r = p;
                    g = value;
                    b = t;
                break;

                case 3:
                    r = p;
                    g = q;
                    b = value;
                break;

                case 4:
                    r = t;
                    g = p;
                    b = value;
                break;

                case 5:
                    r = value;
                    g = p;
                    b = q;
                break;

                default:
                    assert(false);
            }
        }

        // Channels lie below 1.0, so scaling by 255 and truncating keeps each one within 0..254.
        return ColorUtils
                .getInstance()
                .makeColour((int)(r * 255), (int)(g * 255), (int)(b * 255));
    }

    public static Color getSelectionColor(){
        return ColorUtils.getInstance().makeColour(ColorConstants.lightGray.getRed() + SELECTION_COLOR_OFFSET,
                ColorConstants.lightGray.getGreen() + SELECTION_COLOR_OFFSET,
                ColorConstants.lightGray.getBlue() + SELECTION_COLOR_OFFSET);
    }

    /**
     * Creates color from internal index.
     *
     * @param index Some internal index
     * @return Some (deterministic) color for the index
     */
    public static Color getColor(int index) {
        // Spreads neighbouring indexes 10 hue steps apart and wraps at 255, so index 25 gives hue
        // 250 and index 26 gives hue 5; colors repeat every 51 indexes or so.
        return convertHsvToRgb(index*10%255, 100, 200);
    }

    /**
     * Creates border color from internal index.
     *
     * @param index Some internal index
     * @return Some (deterministic) color for the index
     */
    public static Color getBorderColor(int index) {
        // Uses the same hue as getColor(index) with a lower brightness, so the border is a darker
        // shade of the fill.
        return convertHsvToRgb(index*10%255, 100, 150);
    }


    /**
     * Caches created RGB color in a local hash map
     * @return the newly or previously created color
     */
    private synchronized Color makeColour(int r, int g, int b)
    {
        // RGB compares by value, so equal channel triples map to one cached Color instead of a new
        // native resource on each call.
        RGB rgb = new RGB(r, g, b);
        if (this.colorCache.containsKey(rgb)) {
            return this.colorCache.get(rgb);
        } else {
            // The Color is created without a Display; it stays in the cache until dispose(), so
            // callers must not dispose it themselves.
            org.eclipse.swt.graphics.Color color = new org.eclipse.swt.graphics.Color(null , r, g, b);
            this.colorCache.put(rgb, color);
            return color;
        }
    }

    @Override
    public synchronized void dispose() {
        // Frees every cached native color and empties the cache, so later calls create fresh
        // colors.
        for (Color c : colorCache.values()) {
            c.dispose();
        }
        colorCache.clear();
    }

}
