/*
 * Shows the customer invitation URL in a read-only text field, with a button that copies the shown
 * text to the clipboard, inside a panel with or without a rounded border. Callers place
 * getRootComponent in their layout and call updateInviteURL when the invitation ID changes; the
 * static getURL also builds URLs on its own.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.jw.SHJWUtil;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.JFixedWidthTextField;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

/**
 * Shows the invite URL for technicians
 */
public class InvitationURLPanel implements ActionListener {

	private JPanel urlPanel;
	private JTextField urlLabel;
	private JButton copyToClipboard;
	private String hostName;

	public InvitationURLPanel(final String hostName, boolean drawBorder) {
		initUI(drawBorder);
		this.hostName = hostName;
	}

	public static String getURL(String hostname, String invitationID) {
		if (!(hostname.startsWith("http://") || hostname.startsWith("https://"))) {
			hostname = SHJWUtil.getUpdateURLProtocol() + "://" + hostname;
		}
		if (invitationID == null) {
			return hostname + "/customer";
		}
		return hostname + "/customer?invite=" + invitationID;
	}

	public void updateInviteURL(String invitationID) {
		// The field stays empty until this is first called.
		setURL(getURL(hostName, invitationID));
	}

	private void initUI(boolean drawBorder) {
		final JLabel desc = new JLabel(Language.get("INVITE_URL_LABEL") + " ");
		urlLabel = new JFixedWidthTextField();
		urlLabel.setEditable(false);
		copyToClipboard = new JButton(Language.get("COPY"));
		copyToClipboard.addActionListener(this);

		if (drawBorder) {
			urlPanel = new RoundBorderPanel();
		} else {
			urlPanel = new JPanel();
		}

		// A single-cell grid makes the content panel fill the outer panel.
		urlPanel.setLayout(new GridLayout(1, 1));

		GbPanel contentPanel = new GbPanel();
		contentPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		contentPanel.add(desc, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		contentPanel.add(urlLabel, 1, 0, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		contentPanel.add(copyToClipboard, 2, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);

		urlPanel.add(contentPanel);
	}

	public JPanel getRootComponent() {
		return urlPanel;
	}

	private void setURL(String url) {
		urlLabel.setText(url);
		urlLabel.setToolTipText(url);

	}

	public void setEnabled(boolean enabled) {

		urlPanel.setEnabled(enabled);
		urlLabel.setEnabled(enabled);
		copyToClipboard.setEnabled(enabled);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(copyToClipboard)) {
			// Copies whatever the field currently shows, which is empty before updateInviteURL has
			// run.
			String url = urlLabel.getText();
			ClipboardUtil.setClipboardAsText(url);
		}

	}
}
