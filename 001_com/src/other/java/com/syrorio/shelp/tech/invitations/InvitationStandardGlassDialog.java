/*
 * Shows a modal dialog where a technician enters a customer name and email address and sends a
 * quick invitation that points the customer at the server's customer page. The constructor builds
 * the form and the Close button, then shows the dialog. Key events from the two text fields drive
 * the Send button: keyReleased re-checks that both fields hold text, Enter sends and Escape
 * closes, and all of these go through one private actionPerformed(Object) that the button
 * listeners share. Sending runs on a SendQuickEmailThread, which reports the result in the status
 * label and re-enables the button.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

@SuppressWarnings("serial")
public class InvitationStandardGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener {

	/**
	 * Close button; pressing Escape in either text field is routed to it as well.
	 */
	private JButton bclose;

	// quickPanel
	private JButton sendEmailInvitationButtonQuick;
	private JTextField emailAddressFieldQuick;
	private JTextField customerNameQuick;
	private JLabel emailStatusLabelQuick;
	private RoundBorderPanel quickPanel;

	/**
	 * Server host name taken from the client; it appears in the description text and the sending
	 * thread uses it to build the invitation URL.
	 */
	private String hostname;
	private TechClient client;


	public InvitationStandardGlassDialog(RootPaneContainer frame, TechClient client) {
		super(frame, 550, 250, true, true, false);
		if (client != null) {
			this.hostname = client.getVirtualServerHostname();
			this.client = client;
		}
		this.setModal(true);
		// The UI is built and focus is requested before setVisible, so every field exists and the
		// Send button has focus when the dialog appears.
		initUI();
		initFocus();
		this.setVisible(true);
	}

	private void initFocus() {
		sendEmailInvitationButtonQuick.requestFocusInWindow();
	}

	private void initUI() {
		this.setTitle(Language.get("INVITE_REPOSITORY_TITLE"));
		// This static call changes the default for every JPopupMenu created afterwards in the
		// application, not only those in this dialog.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		JPanel repositoryPanel = new JPanel();
		repositoryPanel.setLayout(new BorderLayout());
		repositoryPanel.add(BorderLayout.CENTER, newQuickSendPanel());
		repositoryPanel.add(BorderLayout.SOUTH, initButtonsPanel());

		this.getContentPane().setLayout(new BorderLayout(0, 0));
		this.getContentPane().add(BorderLayout.CENTER, repositoryPanel);
	}

	private GbPanel newQuickSendPanel() {
		JWrapLabel invitationDescription = new JWrapLabel(
				"<HTML>" + Language.get("INVITATION_QUICK_DESCRIPTION") + " (" + hostname + ").</HTML>");

		quickPanel = new RoundBorderPanel();
		GbPanelWrapper quickPanelGB = new GbPanelWrapper(quickPanel, new ScaledInsets(2, 2, 2, 2));

		sendEmailInvitationButtonQuick = new JButton(Language.get("SEND_INVITATION"));
		emailAddressFieldQuick = new JTextField();
		customerNameQuick = new JTextField();

		emailStatusLabelQuick = new JLabel();

		JLabel customerNameLabel = new JLabel(Language.get("INVITE_CUSTOMER_NAME"));
		JLabel emailAddressLabel = new JLabel(Language.get("EMAIL_ADDRESS"));

		GbPanel emailStatusPanel = new GbPanel();
		emailStatusPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		emailStatusPanel.add(sendEmailInvitationButtonQuick, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		emailStatusPanel.add(emailStatusLabelQuick, 1, 0, 1, 1, 100, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));

		// Y is the grid row: the post-increment on each field moves the next pair down, so the
		// name is row 0, the email is row 1 and the status panel is row 2.
		int Y = 0;
		quickPanelGB.add(customerNameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(5, 10, 2, 5));
		quickPanelGB.add(customerNameQuick, 1, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(5, 2, 2, 150));

		quickPanelGB.add(emailAddressLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new ScaledInsets(2, 10, 2, 2));
		quickPanelGB.add(emailAddressFieldQuick, 1, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(2, 2, 2, 50));

		quickPanelGB.add(emailStatusPanel, 1, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// Starts disabled because both fields start empty; updateEnabled turns it on once both
		// contain text.
		sendEmailInvitationButtonQuick.setEnabled(false);
		// The dialog listens to keys on both fields, so typing updates the button and Enter or
		// Escape act as shortcuts.
		emailAddressFieldQuick.addKeyListener(this);
		customerNameQuick.addKeyListener(this);

		GbPanel panel = new GbPanel();
		panel.add(invitationDescription, 0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(5, 5, 5, 5));
		panel.add(quickPanel, 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(3, 3, 3, 3));

		sendEmailInvitationButtonQuick.addActionListener(this);

		return panel;
	}

	private Component initButtonsPanel() {
		bclose = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));

		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 30, 2, 10));
		buttonsPanel.add(bclose, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);

		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 10, 5, 10));

		bclose.addActionListener(this);

		return buttonsPanel;
	}

	private void updateEnabled() {
		// Only the length is checked, so whitespace-only text counts as filled in. Example: name
		// "A" with an empty email keeps the button disabled.
		if (emailAddressFieldQuick.getText().length() > 0 && customerNameQuick.getText().length() > 0) {
			sendEmailInvitationButtonQuick.setEnabled(true);
		} else {
			sendEmailInvitationButtonQuick.setEnabled(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Both button clicks arrive here and are dispatched by their source to the shared handler.
		Object o = e.getSource();
		actionPerformed(o);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// only send when the send button would allow it
			if (sendEmailInvitationButtonQuick.isEnabled()) {
				actionPerformed(sendEmailInvitationButtonQuick);
			}
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			actionPerformed(bclose);
		}
	}

	private void actionPerformed(Object o) {
		if (o == bclose) {
			setVisible(false);
		} else if (o == sendEmailInvitationButtonQuick) {
			// The button is disabled first so that a second click or Enter cannot start another
			// thread while this one runs. The field texts are read here and handed to the worker.
			sendEmailInvitationButtonQuick.setEnabled(false);
			emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS1") + "...");
			String customerNameText = customerNameQuick.getText();
			String emailAddress = emailAddressFieldQuick.getText();
			new SendQuickEmailThread(customerNameText, emailAddress).start();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Enter is skipped because pressing it has just disabled the button to send. Running
		// updateEnabled on its release would turn the button back on while the send is still in
		// progress.
		if (e.getKeyCode() != KeyEvent.VK_ENTER) {
			updateEnabled();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Sends one invitation in the background. It keeps the name and address captured at start, so
	 * later edits to the fields do not change what is sent.
	 */
	class SendQuickEmailThread extends Thread {

		private String name;
		private String address;

		public SendQuickEmailThread(String name, String address) {
			super("SendQuickEmailThread");
			this.name = name;
			this.address = address;
		}

		@Override
		public void run() {
			try {
				// A null invitation ID gives the plain customer page URL without an invite
				// parameter.
				String url = InvitationURLPanel.getURL(hostname, null);
				client.sendInvitationQuickEmail(name, address, url);
				emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS2") + ".");
			} catch (Throwable t) { // Throwable (not exception)
				String message = t.getMessage();
				if (message != null) {
					emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS3") + ": " + message);
				} else {
					emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS3") + ".");
				}
			} finally {
				// Runs after both success and failure, so the technician can send again.
				sendEmailInvitationButtonQuick.setEnabled(true);
			}
		}
	}
	
}
