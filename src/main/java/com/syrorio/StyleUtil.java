/*
 * Shared Swing styling for the admin simulation screens: fixed icon sizes, the standard empty
 * panel border, and builders for a button bar and a title bar that share the same border.
 */
package com.syrorio;

import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.layout.VariableLinePanel;

public class StyleUtil {
	public static void applyPanelSpacingBorder(JComponent comp) {
		comp.setBorder(SHStyle.PANEL_EMPTY_BORDER);
	}
	
	/**
	 * Sizes passed to ImageSpec for list row icons and for title icons.
	 */
	public static int getLargeListIconSize() {return 24;}
	public static int getTitleIconSize() {return 32;}

	public static void makeButtonPanel(VariableLinePanel lp) {
		lp.setGridSpacing(SubSection.DEFAULT_INSETS);
		lp.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
		// Both bars get a one-pixel line along the bottom edge only, with 2 px of padding inside
		// it. The button bar takes the dark background and the title bar the light one.
		Border outer = SHBorderFactory.createMatteBorder(0,0,1,0, AccessStyle.GROUP_TITLE_BORDER_TOP);
		Border inner = SHBorderFactory.createEmptyBorder(2, 2, 2, 2);
		lp.setBorder(SHBorderFactory.createCompoundBorder(outer,inner));
	}

	/**
	 * The caller supplies the label and keeps a reference to it, so it can change the text or icon
	 * later; SimulationRun does this when a run finishes.
	 */
	public static JComponent makeTitlePanel(String iconKeyNoSize, String title, JLabel titleLabel) {
		VariableLinePanel lp = new VariableLinePanel(1,true, true);
		lp.setGridSpacing(SubSection.DEFAULT_INSETS);
		lp.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);
		Border outer = SHBorderFactory.createMatteBorder(0,0,1,0, AccessStyle.GROUP_TITLE_BORDER_TOP);
		Border inner = SHBorderFactory.createEmptyBorder(2, 2, 2, 2);
		lp.setBorder(SHBorderFactory.createCompoundBorder(outer,inner));
		titleLabel.setText(title);
		titleLabel.setIcon(ImageLoader.getImageIcon(new ImageSpec(iconKeyNoSize, getTitleIconSize())));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lp.add(titleLabel);
		return lp;
	}
}
