/*
 * Lays out path elements in one row at full height. When the preferred widths do not fit, leading
 * elements are shrunk to their minimum width, one at a time from the left, until the remaining
 * ones fit. Those are then placed from right to left at their preferred width.
 */
package utils.swing.components.path;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class PathBarLayoutManager implements LayoutManager {

	public PathBarLayoutManager() {
		
	}
	
	public void addLayoutComponent(String name, Component comp) {
		
	}

	public void removeLayoutComponent(Component comp) {
		
	}

	/**
	 * The preferred width is the sum of preferred widths, raised to the sum of minimum widths if a
	 * component's minimum exceeds its preference.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension dim = new Dimension(0, 0);
		int minWidth = 0;
		for (Component c: parent.getComponents()) {
			dim.width += c.getPreferredSize().width;
			dim.height = Math.max(dim.height, c.getPreferredSize().height);
			minWidth += c.getMinimumSize().width;
		}
		if (dim.width < minWidth) {
			dim.width = minWidth;
		}
		return dim;
	}

	public Dimension minimumLayoutSize(Container parent) {
		Dimension dim = new Dimension(0, 0);
		for (Component c: parent.getComponents()) {
			dim.width += c.getMinimumSize().width;
			dim.height = Math.max(dim.height, c.getMinimumSize().height);
		}
		return dim;
	}

	public void layoutContainer(Container parent) {
		Component[] components = parent.getComponents();
		int newWidth = preferredLayoutSize(parent).width;
		// Spare width when everything fits; starting the right-to-left pass at width minus this
		// padding leaves the row left-aligned.
		int rightPadding = Math.max(0, parent.getWidth() - newWidth);
		int height = parent.getHeight();
		int startComponent = 0;
		// Shrink leading components to their minimum width until the rest fits
		while (startComponent < components.length && newWidth > parent.getWidth()) {
			// Each shrunk component gives back its preferred width minus its minimum width.
			int cPrefWidth = components[startComponent].getPreferredSize().width;
			int cMinWidth = components[startComponent].getMinimumSize().width;
			newWidth -= cPrefWidth - cMinWidth;
			startComponent++;
		}
		// If the last shrink freed more than needed, that component goes back to preferred width.
		// Example: width 300, preferred 150/100/100, minimum 40 each: shrinking the first gives
		// 240, so the step is undone and the first element is clipped to 0–100.
		if (startComponent > 0 && newWidth < parent.getWidth()) {
			startComponent--;
		}
		
		int x = 0;
		for (int cIndex = 0; cIndex < startComponent; cIndex++) {
			Component c = components[cIndex];
			Dimension dim = c.getMinimumSize();
			c.setBounds(x, 0, dim.width, height);
			x += dim.width;
		}
		x = parent.getWidth() - rightPadding;
		for (int cIndex = components.length - 1; cIndex >= startComponent; cIndex--) {
			Component c = components[cIndex];
			Dimension dim = c.getPreferredSize();
			int width = dim.width;
			x -= width;
			// A component running past the left edge is cut to the width that remains, starting at
			// x = 0.
			if (x < 0) {
				width += x;
				x = 0;
			}
			c.setBounds(x, 0, width, height);
		}
	}

}
