package com.syrorio.sdesktop.util;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.swing.components.CleanTabbedPanel;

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

	// The east panel's tab strip: its tools tab holds a scroll pane.
	@Test(timeout = 30000)
	public void pressingTheTabOfAScrollPaneSelectsIt() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			CleanTabbedPanel tabs = new CleanTabbedPanel(true);
			JScrollPane tools = new JScrollPane();
			tabs.addTab(null, new JPanel());
			tabs.addTab(null, tools);
			Container buttons = (Container) tabs.getRootComponent().getComponent(1);
			tabs.mousePressed(new MouseEvent(buttons.getComponent(1), MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
			assertEquals(tools, tabs.getSelectedTab());
		});
	}
}
