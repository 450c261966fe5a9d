/*
 * A text field that draws icons inside its border at the left and right ends and reports clicks on
 * them by id. addIcon records each icon and widens a padding border so typed text stays clear of
 * the icons; paintComponent draws the icons and stores where each one landed. Those stored bounds
 * drive hit testing, both for the shared static mouse listener, which consumes presses on icons
 * and turns clicks into listener calls, and for the motion listener that switches the cursor.
 */
package utils.swing.components;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTextField;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * a JTextField that has icons on either side.
 */
public class JIconTextField extends JTextField {

	static {
		// Registered once per class load, this sees mouse events from every component and acts
		// only on JIconTextField sources. Consuming the event keeps the text field from handling a
		// press on an icon. Only a click notifies listeners; the other event kinds in the mask
		// (press, release, enter, exit) are only consumed.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				if (e.getSource() instanceof JIconTextField) {
					JIconTextField textField = (JIconTextField)e.getSource();
					MouseEvent event = (MouseEvent) e;
					PaintIcon icon = textField.getPaintIconAt(event.getPoint());
					if (icon != null) {
						event.consume();
						if (event.getID() == MouseEvent.MOUSE_CLICKED) {
							textField.notifyIconListeners(icon.id, event);
						}
					}
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK);
	}

	public JIconTextField() {
		super();

		// The look-and-feel border is kept so each addIcon call can rebuild the compound border
		// from it instead of nesting padding; its insets, measured on a plain text field, are
		// where icon painting starts.
		originalBorder = getBorder();
		//mimic the regular border by creating a temporary component
		JTextField f = new JTextField();
		dummyInsets = originalBorder.getBorderInsets(f);
		addMouseMotionListener(new InterceptListener());
	}

	protected void notifyIconListeners(String id, MouseEvent event) {
		// Each listener gets only the icon id, in registration order.
		for (int i = 0; i < iconListeners.size(); i++) {
			IconClickListener listener = (IconClickListener) iconListeners.get(i);
			listener.iconClicked(id);
		}
	}

	private ArrayList iconListeners = new ArrayList();

	class PaintIcon {
		public String id;
		Rectangle iconBounds;
		Icon icon;
		boolean onRight;
		boolean paintOnlyWhenPopulated;
	}

	private PaintIcon getPaintIconAt(Point point) {
		// Icons are checked in insertion order and the first whose bounds contain the point wins;
		// bounds exist only after a paint and are null while an icon is hidden.
		for (int i = 0; i < paintIcons.size(); i++) {
			PaintIcon icon = (PaintIcon) paintIcons.get(i);
			if (icon.iconBounds != null && icon.iconBounds.contains(point)) {
				return icon;
			}
		}
		return null;
	}

	/**
	 * listen only for mouse events inside the text field
	 */
	class InterceptListener extends MouseAdapter implements MouseMotionListener {

		public void mouseMoved(MouseEvent e) {
			// With no icon listeners the cursor is left alone.
			if (iconListeners.size() == 0) return;

			PaintIcon icon = getPaintIconAt(e.getPoint());
			if (icon != null) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			else {
				setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		}

		public void mouseDragged(MouseEvent e) {
		}
	}

	public void addIconClickListener(IconClickListener listener) {
		iconListeners.add(listener);
	}

	public void changeIcon(Icon newIcon, String id) {
		for (int i=0; i<paintIcons.size(); i++) {
			PaintIcon icon = (PaintIcon) paintIcons.get(i);
			// Only the first icon with this id changes, and an unknown id does nothing; the
			// padding reserved from the old icon's width stays as it was.
			if (icon.id.equals(id)) {
				icon.icon = newIcon;
				return;
			}
		}
	}

	private Insets dummyInsets;
	private Border originalBorder;


	/**
	 * id must be unique in the text field
	 */
	public void addIcon(Icon icon, boolean onRight, boolean onlyShowWhenPopulated, String id) {
		PaintIcon paintIcon = new PaintIcon();
		paintIcon.icon = icon;
		paintIcon.onRight = onRight;
		paintIcon.paintOnlyWhenPopulated = onlyShowWhenPopulated;
		paintIcon.id = id;
		paintIcons.add(paintIcon);

		if (onRight) {
			// Padding accumulates per side: each icon adds 2 plus its width divided by the scaling
			// factor, e.g. two 16-pixel icons on the right at factor 1 add 18 + 18 = 36.
			insets.right += 2 + (icon.getIconWidth()/ QuaneVikLookAndFeel.getScalingFactor());
		}
		else {
			insets.left += 2 + (icon.getIconWidth()/ QuaneVikLookAndFeel.getScalingFactor());
		}

		setBorder(SHBorderFactory.createCompoundBorder(originalBorder, SHBorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)));
	}
	private ArrayList paintIcons = new ArrayList();

	private Insets insets = new ScaledInsets(0, 0, 0, 0);

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		int leftX = dummyInsets.left;
		int rightX = getWidth() - dummyInsets.right;
		for (int i=0; i<paintIcons.size(); i++) {
			PaintIcon icon = (PaintIcon)paintIcons.get(i);
			// Icons that show only when populated are skipped for an empty field, though their
			// padding stays reserved.
			boolean shouldPaint = !icon.paintOnlyWhenPopulated || getText().length() > 0;
			if (shouldPaint) {
				int y = (getHeight() - icon.icon.getIconHeight()) / 2;
				int x;
				if (!icon.onRight) {
					x = leftX;
					icon.icon.paintIcon(this, g, leftX, y);
					leftX += 2;
					leftX += icon.icon.getIconWidth();
				}
				else {
					// Right icons are laid out leftwards from the inner right edge; e.g. width
					// 200, right inset 3 and 16-pixel icons put the first at x 181 and the second
					// at 181 - 2 - 16 = 163.
					rightX -= icon.icon.getIconWidth();
					x = rightX;
					icon.icon.paintIcon(this, g, rightX, y);
					rightX -= 2;
				}
				if (icon.iconBounds == null) {
					icon.iconBounds = new Rectangle();
				}
				icon.iconBounds.x = x;
				icon.iconBounds.y = y;
				icon.iconBounds.width = icon.icon.getIconWidth();
				icon.iconBounds.height = icon.icon.getIconHeight();
			}
			else {
				icon.iconBounds = null;
			}
		}
	}

	public interface IconClickListener {

		void iconClicked(String id);
	}
}
