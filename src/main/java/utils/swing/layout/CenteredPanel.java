/*
 * Centres one component in a 3x3 GridBag grid whose eight outer cells are spacer panels with
 * weight 100, so they take the spare room while the middle cell keeps its component at preferred
 * size.
 */
package utils.swing.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class CenteredPanel extends GbPanel {
	/**
	 * Spacers copy this panel's opacity so they show the same background as the panel.
	 */
	private JPanel getPanel() {
		JPanel spacer = new JPanel();
		spacer.setOpaque(isOpaque());
		return spacer;
	}
	
	/** Adds the specified component to the center of the panel. */
	public JPanel setCentreComponent(Component c) {
		// Clearing first means each call replaces the previously centred component.
		this.removeAll();
		this.add(getPanel(), 0,0,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.add(getPanel(), 1,0,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.add(getPanel(), 2,0,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.add(getPanel(), 0,1,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.add(c, 1,1,1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		this.add(getPanel(), 2,1,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.add(getPanel(), 0,2,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.add(getPanel(), 1,2,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.add(getPanel(), 2,2,1,1, 100,100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		return this;
	}
}
