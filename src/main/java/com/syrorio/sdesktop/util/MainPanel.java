package com.syrorio.sdesktop.util;

import javax.swing.JPanel;

/**
 * The frame or applet the session window is laid out in: a main panel with a centre surrounded
 * by north, east, south and west panels, each of which can be shown or hidden.
 */
public interface MainPanel {

	JPanel main_panel();

	JPanel north_panel();

	JPanel east_panel();

	JPanel south_panel();

	JPanel west_panel();

	JPanel centre_panel();

	void flipPanel(JPanel item, boolean on);

	boolean hasFocus();

	boolean isFullScreenCapable();
}
