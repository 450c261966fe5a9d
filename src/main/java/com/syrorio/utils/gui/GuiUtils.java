package com.syrorio.utils.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class GuiUtils {

	/**
	 * Gives c the size width x height and centres it over parent, or over the screen when parent
	 * is null or not showing.
	 */
	public static void centreComponent(Component c, Component parent, int width, int height) {
		c.setSize(new Dimension(width, height));
		Rectangle r;
		if (parent != null && parent.isShowing()) {
			r = new Rectangle(parent.getLocationOnScreen(), parent.getSize());
		} else {
			r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		}
		c.setLocation(r.x + (r.width - width) / 2, r.y + (r.height - height) / 2);
	}
}
