package utils.swing.layout;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;

/** <pre>
 *  A panel that sets itself to have a border layout. It contains functions for
 *  adding to the center, north, east, west, and south. When insets are given, each
 *  item is surrounded by a blank border as to separate them.
 *  </pre>
 */
public class BorderPanel extends JPanel{ 

	private final Border space;
	
	public BorderPanel() {
		this(null);
	}
	public BorderPanel(Insets insets) {
		// The override below ignores setLayout, so the BorderLayout has to go through super.
		super.setLayout(new BorderLayout());
		space = getBorderFor(insets);
	}

	/**
	 * Null insets mean no border, and the component is then added without a wrapper.
	 */
	private Border getBorderFor(Insets insets) {
		if (insets != null)
			return SHBorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
		return null;
	}
	
	// Don't let anyone set layouts on us.
	@Override public void setLayout(LayoutManager mgr) {}
	
	
	public void addNorth(JComponent comp) {
		addTo("North", comp, space);
	}
	/**
	 * Insets given here replace the panel's default spacing for this component only; null adds it
	 * with no spacing.
	 */
	public void addNorth(JComponent comp, Insets insets) {
		addTo("North", comp, getBorderFor(insets));
	}
	public void addSouth(JComponent comp) {
		addTo("South", comp, space);
	}
	public void addSouth(JComponent comp, Insets insets) {
		addTo("South", comp, getBorderFor(insets));
	}
	public void addEast(JComponent comp) {
		addTo("East", comp, space);
	}
	public void addEast(JComponent comp, Insets insets) {
		addTo("East", comp, getBorderFor(insets));
	}
	public void addWest(JComponent comp) {
		addTo("West", comp, space);
	}
	public void addWest(JComponent comp, Insets insets) {
		addTo("West", comp, getBorderFor(insets));
	}
	public void addCenter(JComponent comp) {
		addTo("Center", comp, space);
	}
	public void addCenter(JComponent comp, Insets insets) {
		addTo("Center", comp, getBorderFor(insets));
	}
	
	private void addTo(String name, JComponent comp, Border space) {
		if (space!=null) {
			JPanel tmp = new JPanel();
			// The wrapper copies the component's opacity and background so the empty border area
			// matches it.
			tmp.setOpaque(comp.isOpaque());
			tmp.setBackground(comp.getBackground());
			// A 1x1 grid makes the component fill the wrapper inside the border.
			tmp.setLayout(new GridLayout(1, 1));
			if (space!=null) {
				tmp.setBorder(space);
			}
			tmp.add(comp);
			super.add(name, tmp);
		} else {
			super.add(name, comp);
		}
	}
}
