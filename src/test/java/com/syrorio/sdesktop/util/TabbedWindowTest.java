package com.syrorio.sdesktop.util;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The session window's panels. Needs a display (Xvfb).
 */
public class TabbedWindowTest {

	@Test(timeout = 30000)
	public void eastPanelKeepsItsWidthWhenHiddenAndShownBesideAWestPanel() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			TabbedWindow window = new TabbedWindow("test");
			window.west_panel.setPreferredSize(new Dimension(100, 10));
			JFrame frame = new JFrame();
			frame.add(window.main_panel);
			frame.setSize(1000, 600);
			frame.setVisible(true);
			try {
				frame.validate();
				((JSplitPane) window.east_panel.getParent()).setDividerLocation(500);
				frame.validate();
				int width = window.east_panel.getWidth();
				window.flipPanel(window.east_panel, false);
				frame.validate();
				window.flipPanel(window.east_panel, true);
				frame.validate();
				assertEquals(width, window.east_panel.getWidth());
			} finally {
				frame.dispose();
				window.getFrame().dispose();
			}
		});
	}
}
