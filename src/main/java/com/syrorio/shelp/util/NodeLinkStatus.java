/*
 * Swing widget that shows NodeLink connection status through the label inherited from
 * NodeLinkStatusLabel. The constructors take the inherited panel out of the layout and put a speed
 * label on the west side, and with isPreloading they call quit at once. paint copies the panel's
 * tooltip and its dead, established and ok flags onto the label as text and icon, then paints. The
 * link callbacks change that state, and update and connectionIsSlow ask for a repaint.
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.ui.NodeLinkStatusLabel;
import com.syrorio.sdesktop.interfaces.ConnectionCountProvider;
import com.syrorio.sdesktop.util.ConnectionSpeedListener;

import java.awt.Graphics;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import utils.swing.images.ImageLoader;

/**
 * A widget which reflects the status of a NodeLink connection
 */
public class NodeLinkStatus extends NodeLinkStatusLabel implements ConnectionSpeedListener {

	JLabel speed = new JLabel("");

	boolean onlyShowWarningIcons = false;

	ResourceBundle lang;

	public NodeLinkStatus(boolean isPreloading) {
		super();

		// Only its layout slot is removed; paint still reads panel's tooltip and flags.
		remove(panel);
		add("West", speed);

		if (isPreloading)
			quit();
	}

	public NodeLinkStatus(ResourceBundle bundle, boolean isPreloading) {
		super(bundle);

		remove(panel);
		add("West", speed);

		lang = bundle;

		if (isPreloading)
			quit();
	}

	/** When set, the not-yet-established and OK states get no icon; only warning icons are shown */
	public void setOnlyShowWarningIcons(boolean onlyShowWarningIcons) {
		this.onlyShowWarningIcons = onlyShowWarningIcons;
	}


	boolean slowConnection = false;
	int slowPort = -1;

	boolean showText = true;

	ConnectionCountProvider conn;

	/** Can switch off the text description */
	public void showText(boolean show) {
		showText = show;
	}

	@Override
	public void paint(Graphics g) {
		if (showText) {
			// The panel's tooltip serves as the status text. With text switched off, it moves to
			// the label's tooltip instead.
			label.setText(panel.getToolTipText());
		} else {
			label.setText("");
			label.setToolTipText(panel.getToolTipText());
		}

		// Dead takes precedence over not-established, which takes precedence over OK; any other
		// state shows a warning. With onlyShowWarningIcons set, the not-established and OK states
		// leave whatever icon was set before.
		if (panel.dead) {
			label.setIcon(ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		} else if (!panel.established) {
			if (!onlyShowWarningIcons)
				label.setIcon(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));

		} else if (panel.ok) {
			if (!onlyShowWarningIcons)
				label.setIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,24"));

		} else {
			label.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
		}

		// slowConnection is only ever set to true, so once shown the warning stays.
		if (slowConnection) {
			speed.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
			// The one-argument constructor leaves lang null, so in that case only the icon
			// appears, with no tooltip.
			if (lang != null)
				speed.setToolTipText(lang.getString("SLOW_HTTP_CONNECTION") + " " + slowPort);
		}

		super.paint(g);
	}

	public void setConnectionCountProvider(ConnectionCountProvider conn) {
		this.conn = conn;
	}

	@Override
	protected void update() {
		try {
			repaint();
		} catch (Throwable e) {

		}
	}

	@Override
	public void linkDead(NodeLink link, String why) {
		// only report dead when no other live connection remains
		if (conn != null) {
			if (conn.getLiveConnectionCount(null) < 1) {
				super.linkDead(link, why);
			}
		} else
			super.linkDead(link, why);

	}

	@Override
	public void linkOK(NodeLink link) {
		// Both this widget's dead flag and the panel's are cleared before the superclass handles
		// the OK, so a later paint stops showing the dead icon.
		dead = false;
		panel.dead = false;
		super.linkOK(link);
	}


	/** We have a response, but not at high throughput on the port given **/
	@Override
	public void connectionIsSlow(int tcpPortToOpen) {
		slowConnection = true;
		slowPort = tcpPortToOpen;
		System.out.println("Only a slow HTTP connection was possible, you may wish to arrange outgoing TCP access on port " + tcpPortToOpen);
		try {
			revalidate();
			repaint();
		} catch (Exception e) {}
	}

}
