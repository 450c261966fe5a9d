/*
 * Builds a row with a label, a read-only URL field and a Copy button that puts the field's text on
 * the clipboard. The static getURL turns a host name and an optional invitation ID into a customer
 * URL. updateInviteURL applies it with the stored host name and shows the result in the field.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Language;
import com.syrorio.utils.clipboard.SHClipboardUtil;
import com.jw.SHJWUtil;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.components.JFixedWidthTextField;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

@SuppressWarnings("serial")
public class InvitationURLPanel implements ActionListener {

	private JPanel urlPanel;
	private JTextField urlLabel;
	private JButton copyToClipboard;
	private String hostName;

	public InvitationURLPanel(String hostName, boolean drawBorder) {
		// initUI runs before hostName is assigned; it does not read that field.
		initUI(drawBorder);
		this.hostName = hostName;
	}

	public static String getURL(String hostname, String invitationID) {
		if (!hostname.startsWith("http://") && !hostname.startsWith("https://")) {
			hostname = SHJWUtil.getUpdateURLProtocol() + "://" + hostname;
		}
		
		if (invitationID == null) {
			return hostname + "/customer";
		} else {
			return hostname + "/customer?invite=" + invitationID;
		}
	}

	public void updateInviteURL(String invitationID) {
		setURL(getURL(hostName, invitationID));
	}

	private void initUI(boolean drawBorder) {
		JLabel desc = new JLabel(Language.get("INVITE_URL_LABEL") + " ");
		urlLabel = new JFixedWidthTextField();
		urlLabel.setEditable(false);
		copyToClipboard = new JButton(Language.get("COPY"));
		copyToClipboard.addActionListener(this);

		if (drawBorder) {
			urlPanel = new RoundBorderPanel();
		} else {
			urlPanel = new JPanel();
		}
		// With GridLayout(1, 1) the single content panel fills the outer panel, bordered or not.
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
		// The tooltip repeats the URL, so a long address that does not fit the fixed-width field
		// can still be read.
		urlLabel.setToolTipText(url);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Copies whatever text the field shows at that moment, which stays empty until
		// updateInviteURL has been called.
		if (e.getSource().equals(copyToClipboard)) {
			String url = urlLabel.getText();
			SHClipboardUtil.INSTANCE.setClipboardAsText(url);
		}
	}

}
