/*
 * Defines the fifteen editor text styles and an SWT color cache for painting them. Each style
 * lazily loads an RGB color and an integer font style from the plugin preference store, and maps
 * itself to a color key, a font key and a display label through switches. setRGB and setFont
 * change only the in-memory value until saveRGB or saveFont writes it to a given store, and the
 * restore methods discard such edits. The getColor method turns an RGB into an SWT Color, creating
 * each distinct color once and keeping it until dispose releases them all.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class StyleManager {

    /**
     * Display labels returned by getName through getQMLColorName, one per style constant below.
     */
    public static final String ERROR_COLOR_LABEL = "Errors";
    public static final String WHITESPACE_COLOR_LABEL = "Whitespaces";
    public static final String COMMENT_COLOR_LABEL = "Comments";
    public static final String KEYWORD_COLOR_LABEL = "Keywords";
    public static final String OTHERS_COLOR_LABEL = "Others";
    public static final String BRACE_COLOR_LABEL = "Braces";
    public static final String OPERATOR_COLOR_LABEL = "Operators";
    public static final String NUMBER_COLOR_LABEL = "Numbers";
    public static final String STRING_COLOR_LABEL = "Strings";

    public static final String OBJECT_COLOR_LABEL = "Objects";
    public static final String MEMBER_COLOR_LABEL = "Members";
    public static final String TYPE_COLOR_LABEL = "Types";
    public static final String INVOCATION_COLOR_LABEL = "Invocations";
    public static final String SIGNAL_COLOR_LABEL = "Signals";
    public static final String FUNCTION_COLOR_LABEL = "Functions";

    /**
     * Enum constants are single instances, so fRGB and fFont are shared by every caller in the
     * JVM; a value set through setRGB is seen by every later getRGB, whoever calls it.
     */
    public static enum QMLStyle {
        ERROR,
        WHITESPACE,
        COMMENT,
        KEYWORD,
        BRACE,
        OPERATOR,
        NUMBER,
        STRING,

        OBJECT,
        MEMBER,
        TYPE,
        INVOCATION,
        SIGNAL,
        FUNCTION,
        
        OTHERS;

        /**
         * A null fRGB means the color is not loaded yet, and a negative fFont means the font is
         * not loaded; getFont reloads on any negative value, so a negative font can never be kept
         * or saved.
         */
        private RGB fRGB = null;
        private int fFont = -1;

        /**
         * An empty preference string, as JFace returns for an unknown key, falls back to black
         * "0,0,0"; otherwise StringConverter parses the stored "r,g,b" text.
         */
        public RGB getSavedRGB() {
            String prefValue = QMLCorePlugin.getDefault().getPreferenceStore().getString(getColorPreferenceName(this));
            return StringConverter.asRGB(prefValue.isEmpty() ? "0,0,0" : prefValue);
        }
        /**
         * IPreferenceStore.getInt yields 0 when the key has no value, so an unset font style reads
         * as 0.
         */
        public int getSavedFont() {
            return QMLCorePlugin.getDefault().getPreferenceStore().getInt(getFontPreferenceName(this));
        }
        public void setRGB(RGB rgb) {
            this.fRGB = rgb;
        }
        public void setFont(int font) {
            this.fFont = font;
        }
        /**
         * Replaces any unsaved value set through setRGB with the stored one.
         */
        public void restoreSavedRGB() {
            fRGB = getSavedRGB();
        }
        public void restoreSavedFont() {
            fFont = getSavedFont();
        }
        /**
         * Reads the default registered for this style's key rather than the current stored value.
         */
        public void restoreDefaultRGB() {
            fRGB = StringConverter.asRGB(QMLCorePlugin.getDefault().getPreferenceStore().getDefaultString(getColorPreferenceName(this)));
        }
        public void restoreDefaultFont() {
            fFont = QMLCorePlugin.getDefault().getPreferenceStore().getDefaultInt(getFontPreferenceName(this));
        }
        /**
         * Loads the saved color on first use and keeps it, so later preference changes show up
         * only after restoreSavedRGB.
         */
        public RGB getRGB() {
            if(fRGB == null) {
                fRGB = getSavedRGB();
            }
            return fRGB;
        }
        public int getFont() {
            if (fFont < 0) {
                fFont = getSavedFont();
            }
            return fFont;
        }
        public String getName() {
            return getQMLColorName(this);
        }
        /**
         * Writes only a loaded or explicitly set color, so a style never read or set leaves the
         * store unchanged.
         */
        public void saveRGB(final IPreferenceStore preferenceStore) {
            if (fRGB != null)
                preferenceStore.setValue(getColorPreferenceName(this), StringConverter.asString(fRGB));
        }
        /**
         * Stores the font as a decimal string, for example 1 becomes "1"; an unloaded font
         * (negative) is skipped.
         */
        public void saveFont(final IPreferenceStore preferenceStore) {
            if (fFont >= 0)
                preferenceStore.setValue(getFontPreferenceName(this), String.valueOf(fFont));
        }

        /**
         * Index follows declaration order, so getColor(8) returns OBJECT and getColor(14) returns
         * OTHERS; any index outside 0 to 14 returns null.
         */
        public static QMLStyle getColor(int index) {
            switch(index){
                case 0: return ERROR;
                case 1: return WHITESPACE;
                case 2: return COMMENT;
                case 3: return KEYWORD;
                case 4: return BRACE;
                case 5: return OPERATOR;
                case 6: return NUMBER;
                case 7: return STRING;
                case 8: return OBJECT;
                case 9: return MEMBER;
                case 10: return TYPE;
                case 11: return INVOCATION;
                case 12: return SIGNAL;
                case 13: return FUNCTION;
                case 14: return OTHERS;
            }
            return null;
        }

        /**
         * Keys used for both saved and default colors; INVOCATION maps to "invokable.color".
         * Passing null throws NullPointerException, as a switch on a null enum does.
         */
        public static String getColorPreferenceName(QMLStyle qmlColor) {
            switch (qmlColor) {
                case ERROR: return "error.color";
                case WHITESPACE: return "whitspace.color";
                case COMMENT: return "comment.color";
                case KEYWORD: return "keyword.color";
                case BRACE: return "brace.color";
                case OPERATOR: return "operator.color";
                case NUMBER: return "number.color";
                case STRING: return "string.color";

                case OBJECT: return "object.color";
                case MEMBER: return "member.color";
                case TYPE: return "type.color";
                case INVOCATION: return "invokable.color";
                case SIGNAL: return "signal.color";
                case FUNCTION: return "function.color";
                case OTHERS: return "others.color";
            }
            return "";
        }
        /**
         * Font keys mirror the color keys with a ".font" suffix, including "invokable.font" for
         * INVOCATION.
         */
        public static String getFontPreferenceName(QMLStyle qmlColor) {
            switch (qmlColor) {
                case ERROR: return "error.font";
                case WHITESPACE: return "whitspace.font";
                case COMMENT: return "comment.font";
                case KEYWORD: return "keyword.font";
                case BRACE: return "brace.font";
                case OPERATOR: return "operator.font";
                case NUMBER: return "number.font";
                case STRING: return "string.font";

                case OBJECT: return "object.font";
                case MEMBER: return "member.font";
                case TYPE: return "type.font";
                case INVOCATION: return "invokable.font";
                case SIGNAL: return "signal.font";
                case FUNCTION: return "function.font";
                case OTHERS: return "others.font";
            }
            return "";
        }
        public static String getQMLColorName(QMLStyle qmlColor) {
            switch(qmlColor) {
                case ERROR: return ERROR_COLOR_LABEL;
                case WHITESPACE: return WHITESPACE_COLOR_LABEL;
                case COMMENT: return COMMENT_COLOR_LABEL;
                case KEYWORD: return KEYWORD_COLOR_LABEL;
                case BRACE: return BRACE_COLOR_LABEL;
                case OPERATOR: return OPERATOR_COLOR_LABEL;
                case NUMBER: return NUMBER_COLOR_LABEL;
                case STRING: return STRING_COLOR_LABEL;

                case OBJECT: return OBJECT_COLOR_LABEL;
                case MEMBER: return MEMBER_COLOR_LABEL;
                case TYPE: return TYPE_COLOR_LABEL;
                case INVOCATION: return INVOCATION_COLOR_LABEL;
                case SIGNAL: return SIGNAL_COLOR_LABEL;
                case FUNCTION: return FUNCTION_COLOR_LABEL;
                case OTHERS: return OTHERS_COLOR_LABEL;
            }
            return "";
        }
    }

    /**
     * RGB compares by value, so equal colors from different RGB instances share one Color; 10 is
     * only the initial capacity.
     */
    protected final Map<RGB, Color> fColorTable = new HashMap<RGB, Color>(10);

    /**
     * Releases the native resources of every cached color; any Color already handed out by
     * getColor becomes unusable after this.
     */
    public void dispose() {

        for (Color color : fColorTable.values())
        {
            color.dispose();
        }
    }

    /**
     * Must run on the SWT UI thread, because Display.getCurrent() returns the display of the
     * calling thread.
     */
    public Color getColor(RGB rgb) {
        Color color = fColorTable.get(rgb);
        if (color == null) {
            color = new Color(Display.getCurrent(), rgb);
            fColorTable.put(rgb, color);
        }
        return color;
    }
}
