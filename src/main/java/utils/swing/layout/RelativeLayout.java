package utils.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays components out in a row (X_AXIS) or a column (Y_AXIS). A component added with a Float
 * constraint gets that share of the space left after the components without one have their
 * preferred size; across the axis every component fills the container.
 */
public class RelativeLayout implements LayoutManager2 {

	public static final int X_AXIS = 0;
	public static final int Y_AXIS = 1;

	private final int axis;
	private final Map<Component, Float> constraints = new HashMap<>();

	public RelativeLayout(int axis) {
		this.axis = axis;
	}

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof Float) {
			constraints.put(comp, (Float) constraint);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private Dimension size(Container parent, boolean preferred) {
		int along = 0, across = 0;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				along += axis == X_AXIS ? d.width : d.height;
				across = Math.max(across, axis == X_AXIS ? d.height : d.width);
			}
		}
		Insets i = parent.getInsets();
		return axis == X_AXIS ? new Dimension(along + i.left + i.right, across + i.top + i.bottom)
				: new Dimension(across + i.left + i.right, along + i.top + i.bottom);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent) {
		Insets i = parent.getInsets();
		int width = parent.getWidth() - i.left - i.right, height = parent.getHeight() - i.top - i.bottom;
		int space = axis == X_AXIS ? width : height;
		float total = 0;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Float f = constraints.get(c);
				if (f == null) {
					space -= axis == X_AXIS ? c.getPreferredSize().width : c.getPreferredSize().height;
				} else {
					total += f;
				}
			}
		}
		int pos = axis == X_AXIS ? i.left : i.top;
		for (Component c : parent.getComponents()) {
			if (c.isVisible()) {
				Float f = constraints.get(c);
				int length = f != null ? Math.round(Math.max(0, space) * f / total)
						: axis == X_AXIS ? c.getPreferredSize().width : c.getPreferredSize().height;
				if (axis == X_AXIS) {
					c.setBounds(pos, i.top, length, height);
				} else {
					c.setBounds(i.left, pos, width, length);
				}
				pos += length;
			}
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return .5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return .5f;
	}

	public void invalidateLayout(Container target) {
	}
}
