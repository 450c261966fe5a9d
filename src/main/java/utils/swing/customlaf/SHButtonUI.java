/*
 * Button UI whose look is driven by three client properties on each button: colour, segment
 * position and round. Static helpers set these properties and drop the SHSkin images cached in the
 * button's UI, so the lazy skin getters rebuild them on their next call. On each paint, the
 * instance re-reads the properties into its flags and makes the button non-opaque. It then paints
 * a gradient-filled rounded background through paintButtonBackground, which reads the properties
 * directly and takes its colours from SHUI ButtonColor. Last, BasicButtonUI draws the text and
 * icon on top.
 */
package utils.swing.customlaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import utils.swing.customlaf.SHUI.ButtonColor;

/**
 * Button UI that paints the SHUI gradients and allows linked/chained dynamic buttons
 *
 */
public class SHButtonUI extends BasicButtonUI {

	/**
	 * client property to set a default color.
	 */
	public static final String PROPERTY_COLOR = "color";
	/**
	 * Accepted values of PROPERTY_COLOR; null or any other value paints the normal colour.
	 */
	public static final String KEY_COLOR_BLUE = "blue";
	public static final String KEY_COLOR_RED = "red";
	public static final String KEY_COLOR_GREEN = "green";
	
	
	/**
	 * client property to set linked buttons.
	 */
	public static final String PROPERTY_SEGMENTED = "segmented";
	
	/**
	 * Accepted values of PROPERTY_SEGMENTED. Only left, center and right change the painted shape;
	 * top, middle and bottom only choose a skin image.
	 */
	public static final String KEY_SEGMENTED_LEFT = "left";
	public static final String KEY_SEGMENTED_CENTER = "center";
	public static final String KEY_SEGMENTED_RIGHT = "right";
	public static final Object KEY_SEGMENTED_MIDDLE = "middle";
	public static final Object KEY_SEGMENTED_TOP = "top";
	public static final Object KEY_SEGMENTED_BOTTOM = "bottom";
	
	/**
	 * Per-button flags refreshed by updatePropertyValue on each paint; at most one segment flag
	 * and at most one colour flag is true at a time.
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
	 * Clears the colour property and the cached skins; it does not call repaint, so the change
	 * shows on the button's next paint.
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
		// Same pattern as makeButtonNormal; the cached skins are dropped only when the button
		// currently uses this UI class.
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
		// A new instance per component, needed because the flags and cached skins are per-button
		// state.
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
		// Non-opaque lets the parent show through outside the rounded background shape.
		c.setOpaque(false);
		// Flags are refreshed first, and super.paint runs last so text and icon land on top of the
		// background.
		updatePropertyValue(c);
		// When the content area is not filled, paintButtonBackground is skipped, which removes
		// both the fill and the drawn outline.
		if (((AbstractButton) c).isContentAreaFilled()) {
			paintButtonBackground(g, (AbstractButton) c);
		}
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
		// The segment flags are reset only when the property is present; with no property they
		// keep the values from the previous paint.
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
	public SHSkin getSkinButton() {
		
		// Segment flags are checked before colour flags, so a red left segment gets the left
		// image. Every branch passes the same numbers to SHSkin and only the image path differs.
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
	public SHSkin getSkinSmallButton() {
		
		// Picks exactly the same images and numbers as getSkinButton, cached in a separate field.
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
	public SHSkin getSkinToolbar() {
		
		// Also matches getSkinButton, in a third cache field.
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

	

	/**
	 * Null means the matching getter builds a new skin on its next call; the static helpers null
	 * all three together.
	 */
	private SHSkin skinToolbar;
	private SHSkin skinSmallButton;
	private SHSkin skinButton;

	/**
	 * client property that makes a button fully rounded (a circle or pill).
	 */
	public static final String PROPERTY_ROUND = "round";

	/**
	 * Stores the position, drops the cached skins when this UI is installed and repaints. A null
	 * position removes the property, as putClientProperty does for null values.
	 */
	private static void segment(AbstractButton b, String position) {
		b.putClientProperty(PROPERTY_SEGMENTED, position);
		if (b.getUI() instanceof SHButtonUI) {
			((SHButtonUI)b.getUI()).skinButton = null;
			((SHButtonUI)b.getUI()).skinSmallButton = null;
			((SHButtonUI)b.getUI()).skinToolbar = null;
		}
		b.repaint();
	}

	/**
	 * The JButton and JToggleButton overloads all forward to segment.
	 */
	public static void makeButtonSegmentedLeft(JButton b) {
		segment(b, KEY_SEGMENTED_LEFT);
	}

	public static void makeButtonSegmentedCenter(JButton b) {
		segment(b, KEY_SEGMENTED_CENTER);
	}

	public static void makeButtonSegmentedRight(JButton b) {
		segment(b, KEY_SEGMENTED_RIGHT);
	}

	public static void makeButtonSegmentedLeft(JToggleButton b) {
		segment(b, KEY_SEGMENTED_LEFT);
	}

	public static void makeButtonSegmentedCenter(JToggleButton b) {
		segment(b, KEY_SEGMENTED_CENTER);
	}

	public static void makeButtonSegmentedRight(JToggleButton b) {
		segment(b, KEY_SEGMENTED_RIGHT);
	}

	/**
	 * No background and no border: only the icon and text are painted.
	 */
	public static void makeButtonNaked(AbstractButton b) {
		// With the content area off, paint skips paintButtonBackground entirely.
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
	}

	/**
	 * In paintButtonBackground the arc then equals the button height, so a 24 pixel high button
	 * gets fully semicircular ends.
	 */
	public static void makeButtonRound(JButton b) {
		b.putClientProperty(PROPERTY_ROUND, Boolean.TRUE);
		b.repaint();
	}

	/**
	 * Joins buttons that sit side by side: the first is the left segment, the last the right one
	 * and those between are centre segments.
	 */
	public static class SegmentedButtonGroup {
		/**
		 * Three buttons become left, center and right; two become left and right; a single button
		 * gets null, which removes its segment property so it paints as a whole rounded button.
		 */
		public static void createSegmentedButtonGroup(AbstractButton... buttons) {
			for (int i = 0; i < buttons.length; i++) {
				segment(buttons[i], buttons.length == 1 ? null : i == 0 ? KEY_SEGMENTED_LEFT
						: i == buttons.length - 1 ? KEY_SEGMENTED_RIGHT : KEY_SEGMENTED_CENTER);
			}
		}
	}

	/**
	 * One unit scaled through QuaneVikLookAndFeel.scale; the shape inset below depends on this
	 * same width.
	 */
	public static float getBorderStrokeWidth() {
		return QuaneVikLookAndFeel.scale(1f);
	}

	public static Stroke getBorderStroke() {
		return new BasicStroke(getBorderStrokeWidth());
	}

	/**
	 * Disabled buttons take their border colour from getDisabledBorder instead of the border
	 * field.
	 */
	public static Color getBorderColor(ButtonColor color, boolean enabled) {
		return enabled ? color.border : color.getDisabledBorder();
	}

	/**
	 * Convenience overload for an unselected button.
	 */
	public static Paint getFill(ButtonColor color, boolean enabled, int height) {
		return getFill(color, enabled, height, false);
	}

	public static Paint getFill(ButtonColor color, boolean enabled, int height, boolean selected) {
		return color.getGradient(enabled, height, selected);
	}

	/**
	 * Paints the background and border of a button from its colour, segment and round client
	 * properties. Joined sides of a segment are square, and each segment after the first draws the
	 * dividing line on its left.
	 */
	public static void paintButtonBackground(Graphics g, AbstractButton b) {
		// equals is called on the constants, so a null or unknown property falls through to
		// BUTTON_NORMAL.
		Object colorValue = b.getClientProperty(PROPERTY_COLOR);
		ButtonColor color = KEY_COLOR_RED.equals(colorValue) ? SHUI.BUTTON_RED
				: KEY_COLOR_GREEN.equals(colorValue) ? SHUI.BUTTON_GREEN
				: KEY_COLOR_BLUE.equals(colorValue) ? SHUI.BUTTON_BLUE : SHUI.BUTTON_NORMAL;
		Object segment = b.getClientProperty(PROPERTY_SEGMENTED);
		// A copy of the Graphics, so the antialiasing hint, paint and stroke do not leak into
		// super.paint; it is disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float sw = getBorderStrokeWidth();
		// Round buttons use the full height as arc, and the rest use 6 units scaled.
		float arc = Boolean.TRUE.equals(b.getClientProperty(PROPERTY_ROUND)) ? b.getHeight() : QuaneVikLookAndFeel.scale(6f);
		// Insetting by half the stroke keeps the centred outline inside the bounds; for example,
		// width 80 and stroke 1 give x 0.5 and w 79.
		float x = sw / 2, w = b.getWidth() - sw;
		boolean joinedLeft = KEY_SEGMENTED_CENTER.equals(segment) || KEY_SEGMENTED_RIGHT.equals(segment);
		// Shifting left by the arc pushes the rounded left corners outside the component, so the
		// visible left edge is square. With arc 6, a center segment gets x -5.5 and w 79 + 6 + 6 =
		// 91, so both joined sides fall outside the 80 pixel width.
		if (joinedLeft) {
			x -= arc;
			w += arc;
		}
		if (KEY_SEGMENTED_CENTER.equals(segment) || KEY_SEGMENTED_LEFT.equals(segment)) {
			w += arc;
		}
		RoundRectangle2D shape = new RoundRectangle2D.Float(x, sw / 2, w, b.getHeight() - sw, arc, arc);
		// Counts as pressed both when the button is selected and while the mouse is held down over
		// it, which is when the model is armed and pressed together.
		boolean selected = b.isSelected() || (b.getModel().isArmed() && b.getModel().isPressed());
		g2d.setPaint(getFill(color, b.isEnabled(), b.getHeight(), selected));
		g2d.fill(shape);
		if (b.isBorderPainted()) {
			g2d.setStroke(getBorderStroke());
			g2d.setColor(getBorderColor(color, b.isEnabled()));
			g2d.draw(shape);
			// The shape's own left edge lies outside the component, so each segment after the
			// first draws its divider as a separate vertical line at x = half the stroke.
			if (joinedLeft) {
				g2d.draw(new Line2D.Float(sw / 2, 0, sw / 2, b.getHeight()));
			}
		}
		g2d.dispose();
	}


	   
}
