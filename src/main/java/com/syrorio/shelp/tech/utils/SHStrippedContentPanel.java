/*
 * Adapts StrippedContentPanel to this application by always supplying the down-arrow and
 * right-arrow glyph icons; the one-argument constructor and createTitledSection pass the same
 * glyphs through.
 */
package com.syrorio.shelp.tech.utils;

import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.swing.components.StrippedContentPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * {@link StrippedContentPanel} customisation with SH collapse iconpath.
 * 
 *
 */
public class SHStrippedContentPanel extends StrippedContentPanel {

	public SHStrippedContentPanel (GbPanel techPortForwardListPanel, boolean startDark) {
		super(techPortForwardListPanel, startDark, ImageLoader.getImageIcon("images/glyph/glyph_downarrow.png"), ImageLoader.getImageIcon("images/glyph/glyph_rightarrow.png"));
	}

	
	/** Constructs panel; defaults "dark" true with collapse/expand triangles. */
	public SHStrippedContentPanel (GbPanel panel) {
		// Delegates with startDark set to true.
		this(panel, true);
	}

	
	/**
	 * Calls the inherited three-argument overload, adding only the down-arrow glyph.
	 */
	public static JPanel createTitledSection(JComponent main, String title) {
		return createTitledSection(main, title, ImageLoader.getImageIcon("images/glyph/glyph_downarrow.png"));
	}
	
}
