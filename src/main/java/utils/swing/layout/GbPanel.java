package utils.swing.layout;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import utils.swing.customlaf.ScaledInsets;

public class GbPanel extends JPanel {
	public static class GridBagLayoutExtended extends GridBagLayout {
		public GridBagConstraints getConstraintsWithoutClone(Component comp) {
			// lookupConstraints returns the layout's own object rather than a copy, so edits to it
			// change the live layout.
			return super.lookupConstraints(comp);
		}
	}
	
	private GridBagLayoutExtended gridBagLayout = new GridBagLayoutExtended();
	private Insets defaultInsets;
	
	
	/**
	 * One instance is shared by every panel built with the no-arg constructor.
	 */
	private final static ScaledInsets zeroInsets = new ScaledInsets(0,0,0,0);
	
	
	/**
	 * Creates a new Panel with GridBagLayout and default Insets set to 0.
	 */
	public GbPanel() {
		setLayout(gridBagLayout);
		defaultInsets = zeroInsets;
	}
	
	/**
	 * Creates a new Panel with GridBagLayout and defined default Insets.
	 * @param defaultInsets Default Component location information.
	 */
	public GbPanel(final Insets defaultInsets) {		
		setLayout(gridBagLayout);
		this.defaultInsets = defaultInsets;
	}
	
	public void resetLayout()
	{
		// Children stay on the panel, but the new layout holds none of their constraints, so they
		// fall back to default placement.
		gridBagLayout = new GridBagLayoutExtended();
		setLayout(gridBagLayout);
	}
	
	/**
	 * Add a Component to the GbPanel.
	 * Adds a component in a specified gridx and gridy position. The width and
	 * height of the component are measured in gridwidth and gridheight terms.
	 * @param componentToAdd Component to add to the panel.
	 * @param x Component's x (horizontal) grid position.
	 * @param y Component's y (vertical) grid position.
	 * @param w Component's width in grid terms.
	 * @param h Component's height in grid terms.
	 * @param weightx Component's x weight.
	 * @param weighty Component's y weight.
	 * @param align Component's alignment.
	 * @param spread Component's spread.
	 */
	public void add(final Component componentToAdd, final int x, final int y, final int w, final int h, final int weightx, final int weighty, final int align, final int spread) {
		// The component is added first and its constraints set afterwards; the layout reads them
		// when it next lays out.
		add(componentToAdd);
		// Uses the default insets as they are at this call; a later setInsets changes only
		// components added after it.
		gridBagLayout.setConstraints(componentToAdd, new GridBagConstraints(x, y, w, h, weightx, weighty, align, spread, defaultInsets, 0, 0));
	}
	
	/**
	 * Add a Component to the GbPanel. This function sets the insets for the
	 * component.
	 * Adds a component in a specified gridx and gridy position. The width and
	 * height of the component are measured in gridwidth and gridheight terms.
	 * @param componentToAdd Component to add to the panel.
	 * @param x Component's x (horizontal) grid position.
	 * @param y Component's y (vertical) grid position.
	 * @param w Component's width in grid terms.
	 * @param h Component's height in grid terms.
	 * @param weightx Component's x weight.
	 * @param weighty Component's y weight.
	 * @param align Component's alignment.
	 * @param spread Component's spread.
	 * @param insets Component's insets.
	 */
	public void add(final Component componentToAdd, final int x, final int y, final int w, final int h, final int weightx, final int weighty, final int align, final int spread, final Insets insets) {
		add(componentToAdd);
		gridBagLayout.setConstraints(componentToAdd, new GridBagConstraints(x, y, w, h, weightx, weighty, align, spread, insets, 0, 0));
	}
	
	/**
	 * Returns the GbPanel's instance of GridBagLayout.
	 * @return The GbPanel's GridBagLayout instance.
	 */
	public GridBagLayoutExtended getGridBagLayout() {
		return gridBagLayout;
	}
	
	/**
	 * Gets the general insets associated with this GbPanel.
	 * @return The general insets associated with this GbPanel.
	 */
	public Insets getGbPanelInsets() {
		return defaultInsets;
	}
	
	/**
	 * Sets the general insets associated with this GbPanel.
	 * @param is The general insets associated with this GbPanel.
	 */
	public void setInsets(Insets is) {
		// Has no effect on components already added.
		defaultInsets = is;
	}
	
	
	/**
	 * Returns the same value as getGbPanelInsets.
	 */
	public ScaledInsets getScaledInsets() {
		// Insets given unscaled are scaled back from their pixel values.
		return defaultInsets instanceof ScaledInsets ? (ScaledInsets) defaultInsets : ScaledInsets.fromPixels(defaultInsets);
	}
	
	/**
	 * A Spacer panel is very like to the JPanel in its behavior except that it
	 * will refuse to paint itself. This allows background bleed
	 * through to the backbuffer in certain situations.
	 * 
	 */
	public static final class SpacerPanel extends JPanel {
		/**
		 * Left empty so no background is filled, even when the panel is opaque.
		 */
		@Override
		public void paintComponent(final Graphics g) {
		}
	}
	
}
