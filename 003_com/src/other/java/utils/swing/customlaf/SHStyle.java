/*
 * Central style constants for the Swing look and feel. It holds fonts at fixed point sizes derived
 * from one default font, colours, borders and scroll increments. Static fields and static blocks
 * run in textual order, so the OS check sets the scroll increments before INSTANCE is built, and
 * the border setup block runs only after its three borders exist. INSTANCE serves the
 * SwingStyleInterface getters. Those getters return these same shared constants and pass icon
 * lookups on to ImageLoader.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import utils.ostools.OS;
import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.borders.RoundRectBorder;
import utils.swing.images.ImageLoader;

public class SHStyle extends SwingStyleInterface {
	
	
	
	public static final boolean USE_DARK_OEM_THEME = false;
	
	/**
	 * Public and non-final, and both initial values are overwritten by the static block below, so
	 * the 4 here only matters until class initialization finishes.
	 */
	public static int SCROLL_BLOCK_INCREMENT = 4;
    public static int SCROLL_UNIT_INCREMENT = 4;

    static {
    	// macOS keeps 4 pixels for both increments; every other OS gets a block increment of 50
    	// and a unit increment of 20.
    	if (OS.isMacOS()) {
    		SCROLL_BLOCK_INCREMENT = 4;
    		SCROLL_UNIT_INCREMENT = 4;
    	} else {
    		SCROLL_BLOCK_INCREMENT = 50;
    		SCROLL_UNIT_INCREMENT = 20;
    	}
    }

    public static final SHStyle INSTANCE = new SHStyle();
	
	/**
	 * Every font here derives from the same QuaneVikLiquidLnf default font and differs only in
	 * point size, for example normalFont is 12 pt and hugeFont 48 pt.
	 */
	public static final Font tinyFont = QuaneVikLiquidLnf.getDefaultFont().deriveFont(9.0f);
	public static final Font smallFont = QuaneVikLiquidLnf.getDefaultFont().deriveFont(10.0f);
	public static final Font smallerFont =  QuaneVikLiquidLnf.getDefaultFont().deriveFont(11.0f);
	public static final Font normalFont =  QuaneVikLiquidLnf.getDefaultFont().deriveFont(12.0f);
	public static final Font bitBiggerFont =  QuaneVikLiquidLnf.getDefaultFont().deriveFont(13.0f);
	public static final Font mediumFont =  QuaneVikLiquidLnf.getDefaultFont().deriveFont(14.0f);
	public static final Font largeFont = QuaneVikLiquidLnf.getDefaultFont().deriveFont(16.0f);
	public static final Font hugeFont = QuaneVikLiquidLnf.getDefaultFont().deriveFont(48.0f);

	/**
	 * This is (170, 23, 26) for dark
	 */
	public static final Color DARK_THEME_TAB_BORDER_H = new Color(170, 23, 26);
	/**
	 * Get (219, 201, 169) for dark
	 */
	public static final Color DARK_THEME_SELECT = new Color(219, 201, 169);
	/**
	 * Only use for important or specifically global effects. Editors should manage selection background.
	 */
	public static final Color SELECTION_BACKGROUND = new Color(207,227,246);
	/**
	 * Only use for important or specifically global effects. 
	 */
	public static final Color LIST_BACKGROUND_SELECTED = new Color(207,227,246);
	public static final Color JPANEL_BACKGROUND_COLOR_BLUE_DARKER = new Color(99,135,197);
	public static final Color PROPS_PANEL_PANEL_BACKGROUND_COLOR = new Color(211,227,245);
	public static final Color BORDER_COLOR = new Color(200,200,200);
	public static final Color BORDER_COLOR_LIGHT = new Color(240,240,240);
	public static final Color BACKGROUND_COLOR = new Color(230,230,230);
	public static final Color BACKGROUND_COLOR_LIGHTER = new Color(245,245,245);
	public static final Color BACKGROUND_COLOR_LIGHTEST = new Color(250,250,250);
	public static final Color BACKGROUND_COLOR_DARK = new Color(200,200,200);
	public static final Color JPANEL_BACKGROUND_COLOR = new Color(220,219,218);
	public static final Color APPLET_BACKGROUND = new Color(253,253,253);
	public static final Color TECH_BACKGROUND = new Color(253,253,253);
	/**
	 * The same Color object as SELECTION_BACKGROUND, not a copy of its values.
	 */
	public static final Color JPANEL_BACKGROUND_COLOR_BLUE = SELECTION_BACKGROUND;
	public static final Color CHAT_BACKGROUND_COLOR_BLUE = new Color(240,240,240);
	public static final Color EXAMPLE_TEXT_COLOR_DARKER = new Color(40,40,40);
	public static final Color EXAMPLE_TEXT_COLOR = new Color(80,80,80);
	/**
	 * Hex colour strings for HTML text are separate literals and are not computed from the Color
	 * fields beside them, so changing one does not change the other.
	 */
	public static final String EXAMPLE_TEXT_COLOR_HTML = "#626262";
	public static final Color EXAMPLE_TEXT_COLOR_LIGHT = new Color(120,120,120);
	public static final String EXAMPLE_TEXT_COLOR_LIGHT_HTML = "#8A8A8A";
	public static final Color EXAMPLE_TEXT_COLOR_LIGHTEST = new Color(160,160,160);
	public static final Color ERROR_TEXT_COLOR = new Color(188,36,16);
	public static final float EXAMPLE_TEXT_FONT_SIZE = 10.0f;

	public static final float LARGE_FONT_SIZE = 16.0f;
	public static final float SMALL_FONT_SIZE = 12.0f;
	
	public static final int SMALL_BUTTON_HEIGHT = 20;
	/**
	 * Captured once at class initialization from SwingUtil.JTEXTFIELD_REF. TEXTFIELDBORDER_RED
	 * below reads it, so it must stay declared before that border is used.
	 */
	public static final Border TEXTFIELDBORDER = SwingUtil.JTEXTFIELD_REF.getBorder();
	/**
	 * A 1 pixel darker red line whose insets copy those of TEXTFIELDBORDER. Swapping a field
	 * between the normal and the red border therefore leaves its text position and preferred size
	 * unchanged.
	 */
	public static Border TEXTFIELDBORDER_RED = 
		new LineBorder(Color.red.darker(),1){
			@Override
			public Insets getBorderInsets(Component c, Insets insets) {
			    // The insets are written into the caller's Insets object, which is then returned,
			    // as the two-argument getBorderInsets contract expects.
			    Insets newInsets = TEXTFIELDBORDER.getBorderInsets(c);
				 insets.set(newInsets.top, newInsets.left, newInsets.bottom, newInsets.right);
				 return insets;
			 }
	};
	public static final Border EMPTYBORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	public static final RoundRectBorder ROUNDRECTBORDER = new RoundRectBorder(new Color(200,200,200),4,0);
	/**
	 * Reads "Panel.background" from UIManager only once, at class load, so a look-and-feel change
	 * made afterwards does not update this border.
	 */
	public static final RoundRectBorder ROUNDRECTBORDER_INV = new RoundRectBorder(new Color(200,200,200),4,0,UIManager.getColor("Panel.background"));
	public static final RoundRectBorder ROUNDRECTBORDER_THICKER = new RoundRectBorder(new Color(150,150,150),4,0);
	static  {
		ROUNDRECTBORDER.setFillColor(SHStyle.BACKGROUND_COLOR);
		ROUNDRECTBORDER.setWidth(1);
		ROUNDRECTBORDER_THICKER.setFillColor(SHStyle.BACKGROUND_COLOR);
		ROUNDRECTBORDER_THICKER.setWidth(4);
	}
	
	public static final Color POPUP_BORDER_COLOR = new Color(179,195,226);
	
	public static final Color MINI_PROGRESS_FILL = new Color(102,136,186);
	
	public static final Color TABLE_BORDER_DARK = new Color(220,230,240);
	public static final MatteBorder lightTopBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(252,252,252));
	
	public static final MatteBorder darkTopBorder = BorderFactory.createMatteBorder(1, 0, 0, 0,  TABLE_BORDER_DARK);
	
	public static final MatteBorder darkBottomBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,  new Color(238,238,238));

	
	public static final Color TABLE_ROW_BAND_COLOR = new Color(238,246,255);
	
	public static final Color TOOLBOX_ITEM_BACKGROUND = Color.white;
	
	public static final Color TOOLBOX_ITEM_BACKGROUND_SELECTED = new Color(207,227,246);

	public static final Color SIMPLE_TAB_BACKGROUND_LIGHT = Color.white;
	public static final Color SIMPLE_TAB_BACKGROUND_DARK = new Color(200,202,205);
	/**
	 * Returns the single shared ROUNDRECTBORDER, so any setter called on the result changes the
	 * border for every component using it.
	 */
	public Border getBorder() {
		return ROUNDRECTBORDER;
	}

	/**
	 * Both icon getters pass the key straight to ImageLoader, one for the normal icon and one for
	 * the disabled variant.
	 */
	public ImageIcon getImageIcon(String key) {
		return ImageLoader.getImageIcon(key);
	}

	public ImageIcon getDisabledImageIcon(String key) {
		return ImageLoader.getImageIconDisabled(key);
	}

	/**
	 * The same colour that the static block sets as the fill of ROUNDRECTBORDER.
	 */
	public Color getInnerBorderColor() {
		return BACKGROUND_COLOR;
	}

	public Color getBorderColor() {
		return BORDER_COLOR;
	}

	public Color getExampleTextColor() {
		return EXAMPLE_TEXT_COLOR;
	}
}
