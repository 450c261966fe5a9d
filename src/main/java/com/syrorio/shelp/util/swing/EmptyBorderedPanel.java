package com.syrorio.shelp.util.swing;

import javax.swing.JPanel;

import utils.swing.customlaf.SHStyle;

/**
 * A panel with the standard empty border around its content.
 */
public class EmptyBorderedPanel extends JPanel {
	public EmptyBorderedPanel() {
		setBorder(SHStyle.PANEL_EMPTY_BORDER);
	}
}
