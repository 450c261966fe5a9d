package valriza.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Sizing helpers for Swing components. A size set here is set as preferred, minimum and maximum
 * size, so layouts keep the component at it.
 */
public class SwingUtil {

	public static void setSize(JComponent c, int width, int height) {
		setSize(c, new Dimension(width, height));
	}

	public static void setSize(JComponent c, Dimension d) {
		c.setPreferredSize(d);
		c.setMinimumSize(d);
		c.setMaximumSize(d);
	}

	/**
	 * Fixes the width; the height stays the preferred height.
	 */
	public static void setWidth(JComponent c, int width) {
		setSize(c, width, c.getPreferredSize().height);
	}

	/**
	 * Gives every component the preferred and minimum height of the tallest; widths are kept.
	 */
	public static void setSizesToTallest(JComponent... components) {
		int height = 0;
		for (JComponent c : components) {
			height = Math.max(height, c.getPreferredSize().height);
		}
		for (JComponent c : components) {
			Dimension d = new Dimension(c.getPreferredSize().width, height);
			c.setPreferredSize(d);
			c.setMinimumSize(d);
		}
	}

	/**
	 * Gives every component the preferred and maximum height of the shortest; widths are kept.
	 */
	public static void setSizesToShortest(JComponent... components) {
		int height = Integer.MAX_VALUE;
		for (JComponent c : components) {
			height = Math.min(height, c.getPreferredSize().height);
		}
		for (JComponent c : components) {
			Dimension d = new Dimension(c.getPreferredSize().width, height);
			c.setPreferredSize(d);
			c.setMaximumSize(d);
		}
	}

	/**
	 * The screen that holds the centre of the component, or the default screen.
	 */
	public static GraphicsDevice getGraphicsDeviceFor(Component c) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle bounds = c.isShowing() ? new Rectangle(c.getLocationOnScreen(), c.getSize()) : c.getBounds();
		for (GraphicsDevice device : env.getScreenDevices()) {
			if (device.getDefaultConfiguration().getBounds().contains(bounds.getCenterX(), bounds.getCenterY())) {
				return device;
			}
		}
		return env.getDefaultScreenDevice();
	}

	/**
	 * The size HTML text takes when laid out at the given width (width true) or height.
	 */
	public static Dimension getPreferredSizeOfHtml(String html, boolean width, int size) {
		JLabel resizer = new JLabel(html);
		View view = (View) resizer.getClientProperty(BasicHTML.propertyKey);
		if (view == null) {
			return resizer.getPreferredSize();
		}
		view.setSize(width ? size : 0, width ? 0 : size);
		return new Dimension((int) Math.ceil(view.getPreferredSpan(View.X_AXIS)), (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)));
	}
}
