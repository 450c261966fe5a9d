/*
 * Supplies the application's expanded and contracted note icons to the generic
 * StrippedContentPanel. Callers then pass only the content panel and, optionally, whether it
 * starts dark.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.images.ClientSharedIcons;

import javax.swing.JComponent;
import javax.swing.JPanel;

import utils.swing.components.StrippedContentPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SHStrippedContentPanel extends StrippedContentPanel {

    public SHStrippedContentPanel(GbPanel techPortForwardListPanel, boolean startDark) {
        super(
                techPortForwardListPanel,
                startDark,
                ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_NOTES_EXPANDED),
                ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_NOTES_CONTRACTED)
        );
    }

    public SHStrippedContentPanel(GbPanel panel) {
        // Defaults to starting dark.
        this(panel, true);
    }

    public static JPanel createTitledSection(JComponent main, String title) {
        // Titled sections always use the expanded icon.
        return StrippedContentPanel.createTitledSection(main, title, ImageLoader.getImageIcon(ClientSharedIcons.ACCESS_NOTES_EXPANDED));
    }
}
