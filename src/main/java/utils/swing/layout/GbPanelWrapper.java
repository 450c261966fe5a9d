package utils.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Gives any container the grid bag adding of {@link GbPanel}: the container gets a GridBagLayout
 * and components are added with their grid position, size, weights, anchor and fill.
 */
public class GbPanelWrapper {

	private final Container root;
	/**
	 * The layout set on the container.
	 */
	public final GridBagLayout gbl = new GridBagLayout();
	private final Insets defaultInsets;

	public GbPanelWrapper(Container root) {
		this(root, new Insets(0, 0, 0, 0));
	}

	public GbPanelWrapper(Container root, Insets defaultInsets) {
		this.root = root;
		this.defaultInsets = defaultInsets;
		root.setLayout(gbl);
	}

	public void add(Component component, int x, int y, int w, int h, double weightx, double weighty, int align, int spread) {
		add(component, x, y, w, h, weightx, weighty, align, spread, defaultInsets);
	}

	public void add(Component component, int x, int y, int w, int h, double weightx, double weighty, int align, int spread, Insets insets) {
		root.add(component);
		gbl.setConstraints(component, new GridBagConstraints(x, y, w, h, weightx, weighty, align, spread, insets, 0, 0));
	}
}
