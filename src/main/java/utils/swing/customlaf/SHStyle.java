/*
 * Holds the shared style values of the Swing UI: scroll increments, fonts, panel and text colours,
 * borders, and row and button heights. Most values are built once when the class loads, in textual
 * order. Fields that call QuaneVikLookAndFeel.scale or read UIManager therefore depend on the
 * scaling and look and feel in place at that moment, and fields that test OEMSwitches.DARK_THEME
 * use the theme switch as it was then. A singleton INSTANCE serves the SwingStyleInterface
 * methods, which return a shared border, icons from ImageLoader, and a few of the colours.
 * setScrollPaneIncrements applies the platform scroll steps to a given pane.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import utils.ostools.OS;
import utils.swing.SwingStyleInterface;
import utils.swing.borders.RoundRectBorder;
import utils.swing.images.ImageLoader;
import utils.switches.oem.OEMSwitches;

/**
 * Central API for getting iconography, fonts and predefined UI colors.<br>
 * The goal is to place no colors in code, other than via this API.<br>
 * 
 */
public class SHStyle extends SwingStyleInterface {

	/**
	 * Light or dark colouring of a component.
	 */
	public enum ColorType {
		LIGHT, DARK;

		/**
		 * The colouring of the current theme.
		 */
		public static ColorType getCurrent() {
			// Reads the switch on every call, unlike the theme-dependent constants below, which
			// are fixed when the class loads.
			return OEMSwitches.DARK_THEME ? DARK : LIGHT;
		}
	}

	/**
	 * A colour with a light and a dark theme version.
	 */
	public static class LightDarkColor {
		/**
		 * get returns dark only for DARK; any other value, including null, gives light.
		 */
		private final Color light, dark;

		public LightDarkColor(Color light, Color dark) {
			this.light = light;
			this.dark = dark;
		}

		public Color get(ColorType colorType) {
			return colorType == ColorType.DARK ? dark : light;
		}
	}

	/**
	 * Scroll increments
	 */
	public static int SCROLL_BLOCK_INCREMENT;
	/**
	 * Set once in the static block below and never changed by this class, although the field is
	 * not final.
	 */
	public static int SCROLL_UNIT_INCREMENT;
	static {
		if (OS.isMacOS()) {
			// On macOS both steps are 8 pixels passed through scale; elsewhere they are a fixed 50
			// pixels per block and 20 per unit, with no scaling.
			SCROLL_BLOCK_INCREMENT = QuaneVikLookAndFeel.scale(8);
			SCROLL_UNIT_INCREMENT = QuaneVikLookAndFeel.scale(8);
		} else {
			SCROLL_BLOCK_INCREMENT = 50;
			SCROLL_UNIT_INCREMENT = 20;
		}
	}

	/**
	 * Fonts
	 */
	public final static Font tinyFont = QuaneVikLookAndFeel.getFont(9f);
	public final static Font smallFont = QuaneVikLookAndFeel.getFont(10f);
	public final static Font smallerFont = QuaneVikLookAndFeel.getFont(11f);
	public final static Font normalFont = QuaneVikLookAndFeel.getFont(12f);// Don't use this if possible, use a more specially, named
																			// one instead
	public final static Font bitBiggerFont = QuaneVikLookAndFeel.getFont(13f);
	public final static Font mediumFont = QuaneVikLookAndFeel.getFont(14f);
	public final static Font largeFont = QuaneVikLookAndFeel.getFont(16f);
	public final static Font largerFont = QuaneVikLookAndFeel.getFont(30f);
	public final static Font largererFont = QuaneVikLookAndFeel.getFont(36f);
	public final static Font hugeFont = QuaneVikLookAndFeel.getFont(48f);

	
	/**
	 * Style instance
	 */
	public final static SHStyle INSTANCE = new SHStyle();
	
	/**
	 * UI colors
	 */
	// dark theme value equals DARK_THEME_TAB_BORDER_H, which is initialized further down
	public final static Color ROW_SELECTION_BACKGROUND = OEMSwitches.DARK_THEME ? new Color(170,23,26) : new Color(115,163,209);
	/**
	 * The same Color object as ROW_SELECTION_BACKGROUND, so both always match in either theme.
	 */
	public final static Color SELECTION_BACKGROUND = ROW_SELECTION_BACKGROUND;	
	public final static Color TABLE_ROW_BAND_COLOR = new Color(245, 245, 245);
	
	
	public final static Color PANEL_BACKGROUND_WHITE = Color.white;
	/**
	 * The panel backgrounds form a grey scale that darkens from white through 252 down to 200 on
	 * each channel; the button bar colours below reuse two steps of it.
	 */
	public final static Color PANEL_BACKGROUND_LIGHT = new Color(252, 252, 252);
	public final static Color PANEL_BACKGROUND_MEDIUM = new Color(245, 245, 245);
	public final static Color PANEL_BACKGROUND_DARKER = new Color(237, 237, 237);
	public final static Color PANEL_BACKGROUND_DARK = new Color(231, 231, 231);
	public final static Color PANEL_BACKGROUND_DARKERER = new Color(222, 222, 222);
	public final static Color PANEL_BACKGROUND_DARKEST = new Color(200, 200, 200);
	
	public final static Color PANEL_BACKGROUND_BLUE = new Color(201, 219, 239);
	public final static Color PANEL_BACKGROUND_BLUE_LIGHTER = new Color(236, 245, 255);
	public final static Color PANEL_BACKGROUND_GREEN = new Color(204, 239, 213);
	
	// --------------------- Styling of basic Panels ------------------------------
	public final static javax.swing.border.Border PANEL_EMPTY_BORDER = SHBorderFactory.createEmptyBorder(5, 5, 5, 5);
	public final static javax.swing.border.Border BUTTON_BAR_BORDER = SHBorderFactory.createEmptyBorder(5, 5, 5, 5);
	public final static Color BUTTON_BAR_BACKGROUND = PANEL_BACKGROUND_DARK; 
	public final static Color BUTTON_BAR_BACKGROUND_LARGE = PANEL_BACKGROUND_DARKER; 
	/**
	 * Scaled once at class load, so a scaling change made afterwards does not change this height,
	 * nor the row heights below.
	 */
	public final static int BUTTON_BAR_HEIGHT = QuaneVikLookAndFeel.scale(40);
	/**
	 * Row heights of lists and tables, normal and condensed.
	 */
	public final static int ROW_HEIGHT = QuaneVikLookAndFeel.scale(24);
	public final static int ROW_HEIGHT_CONDENSE = QuaneVikLookAndFeel.scale(20);
	
	public final static Color DARK_THEME_TAB_BORDER_H = new Color(170,23,26);
	public final static Color DARK_THEME_SELECT = new Color(238,226,205);
	
	public final static Color JPANEL_BACKGROUND_COLOR_BLUE_DARKER = OEMSwitches.DARK_THEME ? new Color(130,50,34) : new Color(99,135,197);
	public final static Color THEME_COLOR_FILL = OEMSwitches.DARK_THEME ? new Color(211,209,209) : new Color(201, 219, 239);
	public final static Color THEME_COLOR_GRAY = new Color(128, 136, 145);
	/**
	 * In the dark theme this is the same object as DARK_THEME_TAB_BORDER_H, which is declared
	 * above it and so is already set when this line runs.
	 */
	public final static Color THEME_COLOR_BORDER = OEMSwitches.DARK_THEME ? DARK_THEME_TAB_BORDER_H : new Color(118, 151, 204);
	
	
	public final static Color TECH_BACKGROUND = Color.white;
	public final static Color CHAT_BACKGROUND_COLOR_BLUE = new Color(240,240,240);
    public final static Color BORDER_COLOR = new Color(200, 200, 200);
    public final static Color BORDER_COLOR_LIGHTER = new Color(220, 220, 220);
    public final static Color BORDER_COLOR_LIGHT = new Color(240, 240, 240);
    public final static Color LINK_COLOR = new Color(0, 102, 204);
    public final static Color WEBPAGE_HEADER = new Color(99, 135, 197);
    public final static Color RW_PURPLE = new Color(112, 48, 160);
    public final static Color TAG_COLOUR_BLUE = new Color(201, 219, 239);
    public final static Color AD_TAG = new Color(204, 239, 213);
    public final static Color EXAMPLE_TEXT_COLOR_DARKER = new Color(40, 40, 40);
    
    
    
    public final static Color EXAMPLE_TEXT_COLOR = new Color(80, 80, 80);
    /**
     * Hex string forms for use inside HTML text; they are written out here rather than derived
     * from the Color fields.
     */
    public final static String EXAMPLE_TEXT_COLOR_HTML = "#626262";
    public final static Color EXAMPLE_TEXT_COLOR_LIGHT = new Color(120, 120, 120);
    public final static String EXAMPLE_TEXT_COLOR_LIGHT_HTML = "#8A8A8A";
    public final static Color EXAMPLE_TEXT_COLOR_LIGHTEST = new Color(160, 160, 160);
    /**
     * A float size, scaled like the integer heights, for use where a font is derived by size.
     */
    public final static float EXAMPLE_TEXT_FONT_SIZE = QuaneVikLookAndFeel.scale(10f);
    public final static Color ERROR_TEXT_COLOR = new Color(188,36,16);
    public final static Color WARNING_TEXT_COLOR = new Color(201,170,0);
    public final static Color OK_TEXT_COLOR = new Color(3,145,17);
    
    public final static float LARGE_FONT_SIZE = QuaneVikLookAndFeel.scale(16f);
    public final static float SMALL_FONT_SIZE = QuaneVikLookAndFeel.scale(12f);
    public final static Color LIGHT_GRAY_HORIZONTAL_LINE = new Color(220, 220, 220);
    // ---------------------------- Button Sizes ------------------------------
    public final static int SMALL_BUTTON_HEIGHT = QuaneVikLookAndFeel.scale(20);

    /**
     * Draws a one-pixel dark red line but reports the insets of the "TextField.border" of the
     * current look and feel, so swapping it onto a text field leaves the text where it was.
     */
    public static Border TEXTFIELDBORDER_RED = new LineBorder(Color.red.darker(), 1) {
		public Insets getBorderInsets(Component c, Insets insets) {
			// The border is looked up on each call, so the insets follow whichever look and feel
			// is installed at that time; the values are copied into the insets object the caller
			// passed in.
			Insets newInsets = UIManager.getBorder("TextField.border").getBorderInsets(c);
			insets.set(newInsets.top, newInsets.left, newInsets.bottom, newInsets.right);
			return insets;
		}
	};
    
    public final static Color SLACK_STYLE_DARK_BACKGROUND = new Color(27,32,36);
    public final static Color WARNING_GRADIENT_COLOR = new Color(255, 220, 79);
    public final static Color WARNING_GRADIENT_COLOR_LIGHTER = new Color(255, 251, 186);
    public final static Color WARNING_GRADIENT_COLOR_RED = new Color(255, 120, 110);
    public final static Color WARNING_GRADIENT_COLOR_ORANGE = new Color(255, 170, 80);
    /**
     * An alias of WARNING_GRADIENT_COLOR, so both names give the same object.
     */
    public final static Color WARNING_GRADIENT_COLOR_YELLOW = WARNING_GRADIENT_COLOR;
    public final static Color WARNING_GRADIENT_COLOR_BLUE = new Color(128, 168, 232);
    public final static Color POPUP_BORDER_COLOR = new Color(179, 195, 226);
    public final static Color MINI_PROGRESS_FILL = new Color(102,136,186);
    public final static Color TABLE_BORDER_DARK = new Color(220, 230, 240);    
    /**
     * Each matte border draws a single one-pixel line, at the top or at the bottom only.
     */
    public final static MatteBorder lightTopBorder = SHBorderFactory.createMatteBorder(1, 0, 0, 0, new Color(252, 252, 252));   
    public final static MatteBorder darkTopBorder =  SHBorderFactory.createMatteBorder(1, 0, 0, 0, TABLE_BORDER_DARK);   
    public final static MatteBorder darkBottomBorder =  SHBorderFactory.createMatteBorder(0, 0, 1, 0, new Color(238, 238, 238));
    public final static Color SIMPLE_TAB_BACKGROUND_LIGHT = Color.white;
    public final static Color SIMPLE_TAB_BACKGROUND_DARK = new Color(200, 202, 205);
    
    public final static Color TEXT_FIELD_BORDER = new Color(139, 158, 186);
    public final static RoundRectBorder ROUNDRECTBORDER = new RoundRectBorder (new Color(200, 200, 200), 4, 0, PANEL_BACKGROUND_DARKER);
   
    
    /**
     * Reads "Panel.background" from UIManager when the class loads, so it takes the value of
     * whatever look and feel is installed by then.
     */
    public final static RoundRectBorder ROUNDRECTBORDER_INV = new RoundRectBorder (new Color(200, 200, 200), 4, 0, UIManager.getColor("Panel.background"));
    public final static RoundRectBorder ROUNDRECTBORDER_THICKER = new RoundRectBorder (new Color(150, 150, 150), 4, 0, PANEL_BACKGROUND_DARK);
    
    static {
        // Static initializers run in textual order, so this block runs after all three
        // RoundRectBorder fields exist; ROUNDRECTBORDER_INV keeps its default width.
        ROUNDRECTBORDER.setWidth(1f);
        ROUNDRECTBORDER_THICKER.setWidth(4f);
    }
    
    @Override
    public Border getBorder() {
        // Returns the shared ROUNDRECTBORDER instance, so any change made to it affects every
        // component that uses it.
        return ROUNDRECTBORDER;
    }
    
    @Override
    public Icon getImageIcon(String imageResourceName) {
        return ImageLoader.getImageIcon(imageResourceName);
    }
    
    @Override
    public Icon getDisabledImageIcon(String imageResourceName) {
        // The disabled form of the icon is produced by ImageLoader from the same resource name.
        return ImageLoader.getImageIconDisabled(imageResourceName);
    }
    
    @Override
    public Color getInnerBorderColor() {
        return PANEL_BACKGROUND_DARKER;
    }

    @Override
    public Color getBorderColor() {
        return BORDER_COLOR;
    }
    
    @Override
    public Color getExampleTextColor() {
        return EXAMPLE_TEXT_COLOR;
    }
    
    /**
     * For all scroll-panes inside the swinggui.
     */
    public static void setScrollPaneIncrements( JScrollPane sp ) {
        // Both scroll bars get the same unit and block steps, taken from the platform choice made
        // in the static block.
        sp.getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT_INCREMENT);
        sp.getHorizontalScrollBar().setUnitIncrement(SCROLL_UNIT_INCREMENT);
        sp.getVerticalScrollBar().setBlockIncrement(SCROLL_BLOCK_INCREMENT);
        sp.getHorizontalScrollBar().setBlockIncrement(SCROLL_BLOCK_INCREMENT);
    }
}
