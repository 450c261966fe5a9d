/*
 * Lays out children in a GridLayout fixed at construction and pads each child with an empty border
 * built from the optional insets.
 */
package utils.swing.layout;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;

@SuppressWarnings("serial")
public class GridPanel extends JPanel {
	
	Border space;
	boolean transparentSpacers = false;
	
	
	
	public GridPanel(int rows, int cols) {
		this(rows, cols, null);
	}
	public GridPanel(int rows, int cols, Insets insets) {
		super.setLayout(new GridLayout(rows, cols));
		if (insets != null)
			space = SHBorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
	}

	// Don't let anyone set layouts on us.
	@Override public void setLayout(LayoutManager mgr) {}
	
	/**
	 * The spacing border wraps outside the component's own border and stays on the component, so
	 * adding the same component again nests the spacing twice.
	 */
	public void add(JComponent comp) {
		if (space != null)
			comp.setBorder(SHBorderFactory.createCompoundBorder(space, comp.getBorder()));
		super.add(comp);
	}
	
}
