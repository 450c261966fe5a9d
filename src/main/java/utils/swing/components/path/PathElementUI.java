/*
 * A Swing panel that shows one PathElement as a left-aligned label with the element's text and
 * icon, inside a shared 4-pixel empty border. highlight and unhighlight switch the background
 * between a shared light blue and the inherited one. When there is an icon, the minimum width
 * shrinks to the icon plus the border insets, so the text can be squeezed out, while the maximum
 * size is pinned to the preferred size.
 */
package utils.swing.components.path;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHBorderFactory;

public class PathElementUI extends JPanel {
	
	private PathElement element;
	private JLabel label;
	
	private static Border emptyBorder;
	private static Color highlightedBackground;
	static {
		emptyBorder = SHBorderFactory.createEmptyBorder(4, 4, 4, 4);
		highlightedBackground = new Color(200, 220, 240);
	}
	
	public PathElementUI(PathElement element) {
		this.element=element;
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		initUI();
	}
	
	public PathElement getPathElement() {
		return element;
	}
	
	/**
	 * Only the label is disabled; super.setEnabled is not called, so the panel itself keeps its
	 * enabled state.
	 */
	public void setEnabled(boolean enabled) {
		label.setEnabled(enabled);
	}
	
	public Dimension getMinimumSize() {
		Insets borderInsets = getBorder().getBorderInsets(this);
		Dimension dim = super.getMinimumSize();
		
		if (element.getIcon() != null) {
			dim.width = element.getIcon().getIconWidth() + borderInsets.left + borderInsets.right;
		}
		
		return dim;
		
	}
	
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		return dim;
	}
	
	public Dimension getMaximumSize() {
		//Get this to return the preferred size.
		return super.getPreferredSize();
	}
	
	private void initUI() {
		setLayout(new GridLayout(1, 1));
		
		label = new JLabel(element.getText());
		add(label);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setIcon(element.getIcon());
		setBorder(emptyBorder);
		
		doLayout();
	}
	
	public void highlight() {
		setBackground(highlightedBackground);
		repaint();
	}
	public void unhighlight() {
		// A null background makes the panel fall back to its parent's background, which undoes
		// highlight.
		setBackground(null);
		repaint();
	}
}
