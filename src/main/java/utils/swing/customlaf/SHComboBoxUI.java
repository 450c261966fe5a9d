/*
 * Combo box delegate that paints the current value over a rounded button-style background and uses
 * a custom arrow button, editor and popup. createUI makes one delegate per combo, keeps the combo
 * non-opaque and registers the delegate for the NAKED and Segmented client properties.
 * propertyChange forwards changes of those properties to the arrow button stored by
 * createArrowButton. The popup widens to the widest item and opens upward when it would pass the
 * bottom of the usable screen.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import sun.swing.DefaultLookup;

public class SHComboBoxUI extends BasicComboBoxUI implements PropertyChangeListener {

	/**
	 * When this client property is "YES", the value area is filled plain white and never shows the
	 * focused-selection look.
	 */
	public static final String PROPERTY_NAKED = "NAKED";
	public static final String PROPERTY_NAKED_YES = "YES";

	/**
	 * This client property's value, R, L or C, is passed to the arrow button as its segment
	 * position.
	 */
	public static final String KEY_SEGMENTED = "Segmented";
	public static final String PROPERTY_SEGMENTED_RIGHT = "R";
	public static final String PROPERTY_SEGMENTED_LEFT = "L";
	public static final String PROPERTY_SEGMENTED_CENTER = "C";
	
	private boolean isNaked = false;
	private JComponent c;
	
	/**
	 * Set by createArrowButton and read by propertyChange.
	 */
	SHComboBoxButton button;
	public SHComboBoxUI(JComponent c) {
		this.c = c;
	}

	protected ComboPopup createPopup() {
		return new SHComboPopup(comboBox);
	}

	public static void makeComboSegmentedRight(JComboBox box) {
		box.putClientProperty(KEY_SEGMENTED, PROPERTY_SEGMENTED_RIGHT);
	}

	public static void makeComboSegmentedLeft(JComboBox box) {
		box.putClientProperty(KEY_SEGMENTED, PROPERTY_SEGMENTED_LEFT);
	}

	public static void makeComboSegmentedCenter(JComboBox box) {
		box.putClientProperty(KEY_SEGMENTED, PROPERTY_SEGMENTED_CENTER);
	}

	public static ComponentUI createUI(JComponent c) {
		c.setOpaque(false);
		// Opacity is forced back to false whenever anything changes it, so the parent shows
		// through around the rounded background.
		c.addPropertyChangeListener("opaque",new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				c.setOpaque(false); }});
		SHComboBoxUI ui = new SHComboBoxUI(c);
		c.addPropertyChangeListener(PROPERTY_NAKED, ui);
		c.addPropertyChangeListener(KEY_SEGMENTED, ui);
		return ui;
	}

    public Dimension getDisplaySize() {
		Dimension d = super.getDisplaySize();
		// Adds 10 scaled pixels of width and fixes the height to the shared text-field height,
		// whatever the renderer reports.
		d.width += QuaneVikLookAndFeel.scale(10);
		d.height = SHUI.TEXT_FIELD_HEIGHT;
		return d;
	}

	public void paint(Graphics g, JComponent c) {

		// Only the value area is painted here; the arrow button is a child component and paints
		// itself.
		Rectangle r = rectangleForCurrentValue();
		paintCurrentValueBackground(g,r,hasFocus);
		paintCurrentValue(g,r,hasFocus);
	}

	public void paintCurrentValue(Graphics g,Rectangle bounds,boolean hasFocus) {
		ListCellRenderer renderer = comboBox.getRenderer();
		Component c;

		// Index -1 asks the renderer for the current-value form. The highlighted form is used only
		// when focused, not naked, and with the popup closed.
		if ( !isNaked && hasFocus && !isPopupVisible(comboBox) ) {
			c = renderer.getListCellRendererComponent( listBox, comboBox.getSelectedItem(), -1, true, false );
		} else {
			c = renderer.getListCellRendererComponent( listBox, comboBox.getSelectedItem(), -1, false, false );
			c.setBackground(UIManager.getColor("ComboBox.background"));
		}
		c.setFont(comboBox.getFont());
		if ( comboBox.isEnabled() ) {
			c.setForeground(comboBox.getForeground());
		}
		else {
			c.setForeground(DefaultLookup.getColor(comboBox, this, "ComboBox.disabledForeground", null));
		}

		boolean shouldValidate = false;
		if ( c instanceof JPanel ) {
			shouldValidate = true;
		}

		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;

		// Inset the value from the left edge.
		x += QuaneVikLookAndFeel.scale(5);
		w -= QuaneVikLookAndFeel.scale(5);
		// Made non-opaque so the renderer does not cover the rounded background. It is set opaque
		// again afterwards because the same renderer component also paints the popup list rows.
		if ( c instanceof JComponent ) {
			((JComponent)c).setOpaque(false);
		}
		currentValuePane.paintComponent(g,c,comboBox,x,y,w,h,shouldValidate);
		((JComponent)c).setOpaque(true);
	}

	public void paintCurrentValueBackground(Graphics g, Rectangle bounds,boolean hasFocus) {
		Graphics2D g2d = (Graphics2D)g;
		Shape oldClip = g2d.getClip();
		try {
			g2d.setClip(bounds);
			// The shape is wider than the clip. With width 100 and stroke 1 it is 103 wide, so its
			// right end and right border are cut off, leaving an open side next to the arrow
			// button. Height minus the stroke keeps the bottom border visible.
			Shape s = new RoundRectangle2D.Float(bounds.x, bounds.y, bounds.width+4-SHButtonUI.getBorderStrokeWidth(), bounds.height-SHButtonUI.getBorderStrokeWidth(), 2f, 2f);
			if (!isNaked) {
				g2d.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, comboBox.isEnabled(), bounds.height,false));
				g2d.fill(s);
			} else {
				g2d.setColor(Color.WHITE);
				g2d.fill(s);
			}
	    	g2d.setStroke(SHButtonUI.getBorderStroke());
	    	g2d.setColor(SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL, comboBox.isEnabled()));

			g2d.draw(s);
		} finally {
			g2d.setClip(oldClip);
		}
	}

	protected JButton createArrowButton() {
		button = new SHComboBoxButton(comboBox);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setFocusable(false);
		return button;
	}

	protected ComboBoxEditor createEditor() {
		return new SHComboBoxEditor.UIResource();
	}

	public void propertyChange(PropertyChangeEvent evt) {
        // Only NAKED and Segmented events arrive here, so any other event is a segment change
        // matched against L, C and R; other values are ignored.
        if(evt.getPropertyName().equals(PROPERTY_NAKED)) {
			// are we naked
			String isNakedString = (String) c.getClientProperty(PROPERTY_NAKED);
			isNaked = isNakedString != null && isNakedString.equals(PROPERTY_NAKED_YES);
			button.setNaked(isNaked);
        } else if (evt.getNewValue().equals(PROPERTY_SEGMENTED_LEFT)) {
	    	SHButtonUI.makeButtonSegmentedLeft(button);
		} else if (evt.getNewValue().equals(PROPERTY_SEGMENTED_CENTER)) {
	    	SHButtonUI.makeButtonSegmentedCenter(button);
		} else if (evt.getNewValue().equals(PROPERTY_SEGMENTED_RIGHT)) {
	    	SHButtonUI.makeButtonSegmentedRight(button);
		}
	}

    class SHComboPopup extends BasicComboPopup {

	private JComboBox combo;

	public SHComboPopup(JComboBox combo) {
	    super(combo);
	    this.combo = combo;
	    setBorder(SHBorderFactory.createLineBorder(SHStyle.POPUP_BORDER_COLOR, 1));
	}

	protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
	    Toolkit toolkit = Toolkit.getDefaultToolkit();

	    GraphicsConfiguration gc = comboBox.getGraphicsConfiguration();
	    Point p = new Point();
	    // The screen origin converted into combo coordinates is minus the combo's screen position,
	    // so screenBounds below becomes the usable screen relative to the combo.
	    SwingUtilities.convertPointFromScreen(p, comboBox);

	    Rectangle screenBounds;

	    // Calculate the desktop dimensions relative to the combo box.
	    if(gc != null) {
		Insets screenInsets = toolkit.getScreenInsets(gc);
		screenBounds = gc.getBounds();
		screenBounds.width -= (screenInsets.left + screenInsets.right);
		screenBounds.height -= (screenInsets.top + screenInsets.bottom);
		screenBounds.x += (p.x + screenInsets.left);
		screenBounds.y += (p.y + screenInsets.top);
	    }
	    else {
		screenBounds = new Rectangle(p, toolkit.getScreenSize());
	    }

	    Rectangle rect = new Rectangle(px, py, pw, ph);

	    // Example: a combo at screen y 700 on a 768-high screen with no insets gives a bottom
	    // limit of 68. With py 25 and ph 100, 125 exceeds it while 100 fits the screen, so y
	    // becomes -100, directly above the combo.
	    if((py + ph > screenBounds.y + screenBounds.height) &&
	       (ph < screenBounds.height))
		    rect.y = -rect.height;

	    // make the popup at least as wide as the widest item
	    rect.width = Math.max(rect.width, getMaxRequiredWidth());

	    return rect;
	}
	/**
	 * Renders every item unselected with the combo's renderer and returns the largest preferred
	 * width. An empty model gives 0, leaving the popup at the requested width.
	 */
	private int getMaxRequiredWidth() {
	    ComboBoxModel model = combo.getModel();
	    int max = 0;
	    for(int i = 0; i < model.getSize(); i++) {
		Object element = model.getElementAt(i);
		ListCellRenderer renderer = combo.getRenderer();
		Component c =
		    renderer.getListCellRendererComponent(listBox,
							  element, i, false,
							  false);
		max = Math.max(c.getPreferredSize().width, max);
	    }
	    return max;
	}
    }
}
