package utils.swing.customlaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

import utils.swing.images.HSLColor;

/**
 * Central place for UI colors etc.
 */
public class SHUI {

    /**
     * Saturation 0 gives a gray at the same tone, so disabled colors keep the lightness of the
     * enabled ones.
     */
    private static final Color disabled(Color c) {
        return new HSLColor(c).adjustSaturation(0f);
    }
    
    /**
     * Class for holding the colors for a button.
     */
    public static class ButtonColor {
        /**
         * Top of the button.
         */
        public Color top;
        /**
         * Bottom of the button.
         */
        public Color bottom;
        
        public Color border;
        /**
         * These are computed on first use and then cached. If top, bottom or border is reassigned
         * after that first call, the cached values go stale.
         */
        private Color disabledTop, disabledBottom, disabledBorder, selectedTopAndBottom;
        
        public ButtonColor(Color border, Color top, Color bottom) {
            this.border = border;
            this.top = top;
            this.bottom = bottom;
        }
        
        /**
         * Color to use as the background, when the given button is selected.
         */
        public Color getSelectedBackground() {
            if (selectedTopAndBottom == null) {
                // Bottom color darkened by 5 tone units. getGradient uses it at both ends, so a
                // selected button is a flat fill.
                selectedTopAndBottom = new HSLColor(bottom).adjustTone(-5f);
            }
            return selectedTopAndBottom;
        }
        
        public Color getDisabledTop() {
            if (disabledTop == null) {
                disabledTop = disabled(top);
            }
            return disabledTop;
        }
        
        public Color getDisabledBottom() {
            if (disabledBottom == null) {
                disabledBottom = disabled(bottom);
            }
            return disabledBottom;
        }
        
        public Color getDisabledBorder() {
            if (disabledBorder == null) {
                disabledBorder = disabled(border);
            }
            return disabledBorder;
        }
        
        /**
         * Vertical gradient from y=0 to height. When disabled the selection state is ignored and
         * the desaturated pair is used.
         */
        public Paint getGradient(boolean enabled, int height, boolean selected) {
            if (enabled) {
                if (selected) {
                    return new GradientPaint(0, 0, getSelectedBackground(), 0, height, getSelectedBackground());
                }
                return new GradientPaint(0, 0, top, 0, height, bottom);
            } else {
                return new GradientPaint(0, 0, getDisabledTop(), 0, height, getDisabledBottom());
            }
        }
    }
    
    /**
     * Note: this is not QuaneVikLookAndFeel#scale()-ed.
     */
    public static int TEXT_FIELD_HEIGHT = 28;
    
    /**
     * Color of all 'normal' buttons.
     */
    public final static ButtonColor BUTTON_NORMAL = new ButtonColor(
            QuaneVikLookAndFeel.isHDPI() ? new Color(90, 140, 232) : new Color(128,168,232),
            new Color(247, 252, 255),
            new Color(233, 242, 255));
    
    /**
     * Color of green, add/buy etc. buttons.
     */
    public final static ButtonColor BUTTON_GREEN = new ButtonColor(
            new Color(114,196, 114),
            new Color(233, 255, 233),
            new Color(213, 255, 213));
    
    /**
     * Color of red, delete etc. buttons.
     */
    public final static ButtonColor BUTTON_RED = new ButtonColor(
            new Color(232,108,96),
            new Color(255, 237, 237),
            new Color(255, 230, 230));
    
    /**
     * Color of blue buttons.
     */
    public final static ButtonColor BUTTON_BLUE = new ButtonColor(
            QuaneVikLookAndFeel.isHDPI() ? new Color(90, 140, 232) : new Color(128,168,232),
            new Color(233, 242, 255),
            new HSLColor(new Color(233, 242, 255)).adjustTone(-5f));
    
    /**
     * Slider and track colors.
     */
    public final static Color SLIDER_TRACK = new Color(164,164,164);
    public final static Color SLIDER_TICKS = new Color(164,164,164);
    public final static Color TRACK_FILL = new Color(244,244,244);
    public final static Color TRACK_LINE = new Color(200,200,200);
    
    /**
     * Color of arrow of scroll buttons.
     */
    public final static Color SCROLL_BUTTON_ARROW = Color.DARK_GRAY;
    
    /**
     * Color in which to draw the ticks in checkboxes.
     */
    public final static Color CHECKBOX_TICK = Color.DARK_GRAY;
    public final static Color CHECKBOX_TICK_DISABLED = Color.GRAY;
    
    /**
     * Color of radio button 'blob' when checked.
     */
    public final static Color RADIO_BLOB = new Color(144,170,210);
    /**
     * Color of radio button 'blob' when !enabled.
     */
    public final static Color RADIO_BLOB_DISABLED = Color.LIGHT_GRAY;
    
    /**
     * Border color of text fields.
     */
    public final static Color TEXT_BORDER = QuaneVikLookAndFeel.isHDPI() ? new Color(123,140,200) : RADIO_BLOB;
    /**
     * Evaluated at class load, which also fills BUTTON_NORMAL's disabled-border cache.
     * BUTTON_NORMAL must be declared above this line.
     */
    public final static Color TEXT_BORDER_DISABLED = BUTTON_NORMAL.getDisabledBorder();
    /**
     * Divider color (when wrapping in a matte border).
     */
    public final static Color DIVIDER_COLOR = new Color(200,200,200);
    
    public final static Color TABLE_HEADER_BORDER = DIVIDER_COLOR;
    public final static Color POPUP_BACKGROUND = new Color(250,250,250);
    public final static Color POPUP_BORDER = new Color(210,210,210);
    
}
