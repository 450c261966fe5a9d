package utils.swing.customlaf;

import com.birosoft.liquid.LiquidButtonUI;
import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Extension of LiquidButtonUI to allow linked/chained dynamic buttons
 *
 */
public class SHButtonUI extends LiquidButtonUI {

	/**
	 * client property to set a default color.
	 */
	public static final String PROPERTY_COLOR = "color";
	/**
	 * Values for PROPERTY_COLOR. Any other string, or no property at all, gives the plain skin.
	 */
	public static final String KEY_COLOR_BLUE = "blue";
	public static final String KEY_COLOR_RED = "red";
	public static final String KEY_COLOR_GREEN = "green";
	
	
	/**
	 * client property to set linked buttons.
	 */
	public static final String PROPERTY_SEGMENTED = "segmented";
	
	/**
	 * Values for PROPERTY_SEGMENTED. A segment position wins over a colour in the skin getters, so
	 * a segmented button never gets a coloured skin.
	 */
	public static final String KEY_SEGMENTED_LEFT = "left";
	public static final String KEY_SEGMENTED_CENTER = "center";
	public static final String KEY_SEGMENTED_RIGHT = "right";
	public static final Object KEY_SEGMENTED_MIDDLE = "middle";
	public static final Object KEY_SEGMENTED_TOP = "top";
	public static final Object KEY_SEGMENTED_BOTTOM = "bottom";
	
	/**
	 * After updatePropertyValue at most one position flag and one colour flag are true, because
	 * each group is cleared before one flag is set.
	 */
	private boolean isLeft = false;
	private boolean isRight = false;
	private boolean isCenter = false;
	private boolean isTop = false;
	private boolean isBottom = false;
	private boolean isMiddle = false;
	private boolean isRed = false;
	private boolean isBlue = false;
	private boolean isGreen = false;

	
	
	/**
	 * Removing the property and the three cached skins makes the next paint rebuild them from the
	 * default image. Only the colour is reset; a segment position stays.
	 */
	public static void makeButtonNormal(JButton b) {
		b.putClientProperty(PROPERTY_COLOR, null);
		if (b.getUI() instanceof SHButtonUI) {
			((SHButtonUI)b.getUI()).skinButton =null;
			((SHButtonUI)b.getUI()).skinSmallButton =null;
			((SHButtonUI)b.getUI()).skinToolbar=null;
		}
	}
	
	
	/**
	 * Make Red
	 * @param b
	 */
	public static void makeButtonRed(JButton b) {
		// The cached skins must be dropped too. The getters only build a skin while it is null, so
		// setting the property alone would keep the old image.
		b.putClientProperty(PROPERTY_COLOR, KEY_COLOR_RED);
		if (b.getUI() instanceof SHButtonUI) {
			((SHButtonUI)b.getUI()).skinButton =null;
			((SHButtonUI)b.getUI()).skinSmallButton =null;
			((SHButtonUI)b.getUI()).skinToolbar=null;
		}
	}
	
	/**
	 * Make Green
	 * @param b
	 */
	public static void makeButtonGreen(JButton b) {
		b.putClientProperty(PROPERTY_COLOR, KEY_COLOR_GREEN);
		if (b.getUI() instanceof SHButtonUI) {
			((SHButtonUI)b.getUI()).skinButton =null;
			((SHButtonUI)b.getUI()).skinSmallButton =null;
			((SHButtonUI)b.getUI()).skinToolbar=null;
		}
	}
	
	/**
	 * Make Blue
	 * @param b
	 */
	public static void makeButtonBlue(JButton b) {
		b.putClientProperty(PROPERTY_COLOR, KEY_COLOR_BLUE);
		if (b.getUI() instanceof SHButtonUI) {
			((SHButtonUI)b.getUI()).skinButton =null;
			((SHButtonUI)b.getUI()).skinSmallButton =null;
			((SHButtonUI)b.getUI()).skinToolbar=null;
		}
	}
	
	/**
	 * create the UI
	 * @param c
	 * @return a new SHButtonUI
	 */
	public static ComponentUI createUI(JComponent c) {
		// One instance per component, so the flags and cached skins belong to a single button.
		return new SHButtonUI();
	}
	
	/**
	 * NOP
	 */
	public void paintFocus(Graphics g, int offset) {
		
	}
	/**
	 * c.setOpaque(false) always.
	 */
	public void paint(Graphics g, JComponent c) {
		// Not opaque, so Swing does not fill the button's bounds with its background before the
		// skin is drawn.
		c.setOpaque(false);
		// Must run before super.paint so that any skin built during this paint sees the button's
		// current properties.
		updatePropertyValue(c);
		super.paint(g, c);
	}
	
	
	protected void updatePropertyValue(JComponent c) {
		// get and interpret the client property
		String colorPropertyValue = (String) c.getClientProperty(PROPERTY_COLOR);
		isRed = false;
		isBlue = false;
		isGreen = false;
		if (colorPropertyValue != null) {
			if (colorPropertyValue.equals(KEY_COLOR_RED)) {
				isRed = true;
			} else if (colorPropertyValue.equals(KEY_COLOR_BLUE)) {
				isBlue = true;
			} else if (colorPropertyValue.equals(KEY_COLOR_GREEN)) {
				isGreen = true;
			}
		}
		
		// get and interpret the client property
		String value = (String) c.getClientProperty(PROPERTY_SEGMENTED);
		// If the segmented property is missing, the position flags keep their values from the
		// previous paint.
		if (value != null) {
			isCenter = false;
			isRight = false;
			isLeft = false;
			isMiddle = false;
			isBottom = false;
			isTop = false;
			if (value.equals(KEY_SEGMENTED_LEFT)) {
				isLeft = true;
			} else if (value.equals(KEY_SEGMENTED_RIGHT)) {
				isRight = true;
			} else if (value.equals(KEY_SEGMENTED_CENTER)) {
				isCenter = true;
			} else if (value.equals(KEY_SEGMENTED_TOP)) {
				isTop = true;
			} else if (value.equals(KEY_SEGMENTED_MIDDLE)) {
				isMiddle = true;
			} else if (value.equals(KEY_SEGMENTED_BOTTOM)) {
				isBottom = true;
			}
		} 

	}
	/**
	 * Skin used normally for a button.
	 */
	public Skin getSkinButton() {
		
		// Built once and then cached. A later property change only shows after the cache is
		// cleared, as the makeButton methods do. The order is position, then colour, then the
		// default image.
		if (skinButton == null) {
			if (isLeft) {
				skinButton = new SHSkin("images/toolbar-nonflatted-left.png", 8, 4, 13, 4, 10);
			} else if (isRight) {
				skinButton = new SHSkin("images/toolbar-nonflatted-right.png", 8, 4, 13, 4, 10);
			} else if (isCenter) {
				skinButton = new SHSkin("images/toolbar-nonflatted-center.png", 8, 4, 13, 4, 10);
			} else if (isTop) {
				skinButton = new SHSkin("images/toolbar-nonflatted-top.png", 8, 4, 13, 4, 10);
			} else if (isBottom) {
				skinButton = new SHSkin("images/toolbar-nonflatted-bottom.png", 8, 4, 13, 4, 10);	
			} else if (isMiddle) {
				skinButton = new SHSkin("images/toolbar-nonflatted-middle.png", 8, 4, 13, 4, 10);	
			} else if (isRed) {
				skinButton = new SHSkin("images/toolbar-nonflatted-red.png", 8, 4, 13, 4, 10);
			} else if (isBlue) {
				skinButton = new SHSkin("images/toolbar-nonflatted-blue.png", 8, 4, 13, 4, 10);
			} else if (isGreen) {
				skinButton = new SHSkin("images/toolbar-nonflatted-green.png", 8, 4, 13, 4, 10);
			} else {
				skinButton = new SHSkin("images/toolbar-nonflatted.png", 8, 4, 13, 4, 10);
			}
		
		} 
		
		return skinButton;
	}

	/**
	 * Skin used normally for a small button.
	 */
	public Skin getSkinSmallButton() {
		
		// Same images as getSkinButton. Middle is tested before bottom here, which changes nothing
		// because at most one of them is set.
		if (skinSmallButton == null) {
			if (isLeft) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-left.png", 8, 4, 13, 4, 10);
			} else if (isRight) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-right.png", 8, 4, 13, 4, 10);
			} else if (isCenter) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-center.png", 8, 4, 13, 4, 10);
			} else if (isTop) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-top.png", 8, 4, 13, 4, 10);
			} else if (isMiddle) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-middle.png", 8, 4, 13, 4, 10);
			} else if (isBottom) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-bottom.png", 8, 4, 13, 4, 10);
			} else if (isRed) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-red.png", 8, 4, 13, 4, 10);
			} else if (isBlue) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-blue.png", 8, 4, 13, 4, 10);
			} else if (isGreen) {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted-green.png", 8, 4, 13, 4, 10);
			} else {
				skinSmallButton = new SHSkin("images/toolbar-nonflatted.png", 8, 4, 13, 4, 10);
			}
		
		} 
		
		return skinSmallButton;
	}

	/**
	 *  Skin used normally for a toolBar button.
	 */
	public Skin getSkinToolbar() {
		
		if (skinToolbar == null) {
			if (isLeft) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-left.png", 8, 4, 13, 4, 10);
			} else if (isRight) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-right.png", 8, 4, 13, 4, 10);
			} else if (isCenter) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-center.png", 8, 4, 13, 4, 10);
			} else if (isTop) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-top.png", 8, 4, 13, 4, 10);
			} else if (isMiddle) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-middle.png", 8, 4, 13, 4, 10);
			} else if (isBottom) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-bottom.png", 8, 4, 13, 4, 10);
			} else if (isRed) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-red.png", 8, 4, 13, 4, 10);
			} else if (isBlue) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-blue.png", 8, 4, 13, 4, 10);
			} else if (isGreen) {
				skinToolbar = new SHSkin("images/toolbar-nonflatted-green.png", 8, 4, 13, 4, 10);
			} else {
				skinToolbar = new SHSkin("images/toolbar-nonflatted.png", 8, 4, 13, 4, 10);
			}
		
		}
		
		return skinToolbar;
	}

	

	private Skin skinToolbar;
	private Skin skinSmallButton;
	private Skin skinButton;


	   
}
