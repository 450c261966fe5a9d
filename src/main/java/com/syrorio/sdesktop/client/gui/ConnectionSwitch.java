package com.syrorio.sdesktop.client.gui;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.utils.RTTBuckets;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.shelp.common.Language;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Shows how good the session's connection is, as zero to five stars, and the kind of transport it
 * runs on when the mouse is over it.
 */
public class ConnectionSwitch {

	private final JLabel label = new JLabel();
	private final ClientController con;
	private boolean canUseUDP;
	private int stars = 0;
	private ConnectionSwitchListener listener;

	public ConnectionSwitch(boolean canUseUDP, ClientUserInterface ui, ClientController con) {
		this.canUseUDP = canUseUDP;
		this.con = con;
		label.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				NodeLinkStats stats = con == null ? null : con.getLocalSessionStats();
				if (listener != null && stats != null)
					listener.switchHover(stats.type > 4 ? 2 : Math.max(stats.type, 0));
			}

			public void mouseExited(MouseEvent e) {
				if (listener != null)
					listener.switchReset();
			}
		});
		setStars(0);
	}

	/**
	 * Five stars for a typical round trip under 60 ms, one fewer for each step (150, 300, 600 ms);
	 * HTTP and SSL links get at most three, and a link that dropped more than twice loses one.
	 */
	public static int getStarsForNLStats(NodeLinkStats stats) {
		if (stats == null)
			return 0;
		long most = -1;
		int band = -1;
		for (int i = 0; i < stats.buckets.rtts.length; i++) {
			if (stats.buckets.rtts[i] > most) {
				most = stats.buckets.rtts[i];
				band = i;
			}
		}
		if (most <= 0)
			return 3;
		int rtt = RTTBuckets.rttLimits[band];
		int stars = rtt < 60 ? 5 : rtt < 150 ? 4 : rtt < 300 ? 3 : rtt < 600 ? 2 : 1;
		if (stats.type == 0 || stats.type == 1)
			stars = Math.min(stars, 3);
		if (stats.diedTimes > 2)
			stars = Math.max(1, stars - 1);
		return stars;
	}

	public JLabel getLabel() {
		return label;
	}

	public void setListener(ConnectionSwitchListener listener) {
		this.listener = listener;
	}

	public void setCanUseUDP(boolean canUseUDP) {
		this.canUseUDP = canUseUDP;
	}

	public void setStars(int stars) {
		this.stars = Math.max(0, Math.min(5, stars));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5; i++)
			sb.append(i < this.stars ? '\u2605' : '\u2606');
		label.setText(sb.toString());
		label.setToolTipText(Language.get("CONNECTION_TYPE"));
	}

	public void setEnabled(boolean enabled) {
		label.setEnabled(enabled);
	}

	public void repaint() {
		label.repaint();
	}
}
