/*
 * Builds a modal invitation dialog where a technician enters a customer name and an email address
 * and sends a quick invitation through the client. The constructor stores the client and its
 * virtual server hostname, builds the form and the close button, requests focus for the send
 * button and then shows itself. Key events from both text fields keep the send button enabled only
 * while both fields hold text. Enter and Escape go through the same dispatch as the buttons. A
 * send runs on a background thread that builds the customer URL with no invitation ID, shows
 * success or the error text in the status label, and re-enables the button when it ends.
 */
package com.syrorio.shelp.tech.invitations;

import com.syrorio.shelp.common.Language;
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
import javax.swing.event.ListSelectionEvent;

import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

/**
 * Acts as its own listener for both buttons and both text fields, so every event ends in the
 * private actionPerformed(Object), which tells the sources apart by identity.
 */
public class InvitationStandardGlassDialog extends ScaledGlassDialog implements ActionListener, KeyListener {

	private JButton bclose;
	private TechClient client;
	private JTextField emailAddressFieldQuick;
	private JLabel emailStatusLabelQuick;
	/**
	 * Shown in the description text and used to build the invitation URL; it stays null when no
	 * client is given.
	 */
	private String hostname;
	private RoundBorderPanel quickPanel;
	private JButton sendEmailInvitationButtonQuick;
	private JTextField customerNameQuick;

	public InvitationStandardGlassDialog(RootPaneContainer frame, TechClient client) {
		super(frame, 550, 250, true, true, false);
		// A null client leaves both client and hostname unset.
		if (client != null) {
			hostname = client.getVirtualServerHostname();
			this.client = client;
		}

		// Modality, all components and the focus request are set up before setVisible, which is
		// the last step of construction.
		setModal(true);
		initUI();
		initFocus();

		setVisible(true);
	}

	private void initFocus() {
		sendEmailInvitationButtonQuick.requestFocusInWindow();
	}

	private void initUI() {
		setTitle(Language.get("INVITE_REPOSITORY_TITLE"));
		// This is a static Swing setting, so every popup menu created later in the application
		// uses heavyweight windows, not just the ones in this dialog.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		final JPanel repositoryPanel = new JPanel();
		repositoryPanel.setLayout(new BorderLayout());

		repositoryPanel.add("Center", newQuickSendPanel());
		repositoryPanel.add("South", initButtonsPanel());

		getContentPane().setLayout(new BorderLayout(0, 0));
		getContentPane().add("Center", repositoryPanel);

	}

	private GbPanel newQuickSendPanel() {

		// The hostname is appended in parentheses, and the HTML wrapper makes Swing render the
		// whole text as HTML.
		JWrapLabel invitationDescription = new JWrapLabel("<HTML>" + Language.get("INVITATION_QUICK_DESCRIPTION") + " (" + hostname + ").</HTML>");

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
		emailStatusPanel.add(emailStatusLabelQuick, 1, 0, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));

		// Y is the grid row. The name row takes row 0, the email row takes row 1 and the status
		// panel takes row 2; each post-increment moves to the next row after a field is placed.
		int Y = 0;
		quickPanelGB.add(customerNameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 10, 2, 5));
		quickPanelGB.add(customerNameQuick, 1, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 2, 2, 150));

		quickPanelGB.add(emailAddressLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(2, 10, 2, 2));
		quickPanelGB.add(emailAddressFieldQuick, 1, Y++, 1, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 2, 2, 50));
		// Spans two columns starting at column 1, so the send button lines up under the text
		// fields.
		quickPanelGB.add(emailStatusPanel, 1, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// Starts disabled because both fields are empty; updateEnabled turns it on once both have
		// text.
		sendEmailInvitationButtonQuick.setEnabled(false);
		emailAddressFieldQuick.addKeyListener(this);
		customerNameQuick.addKeyListener(this);

		GbPanel panel = new GbPanel();
		panel.add(invitationDescription, 0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 5, 5, 5));
		// Placed at grid row 2, with nothing in row 1.
		panel.add(quickPanel, 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 3, 3));

		sendEmailInvitationButtonQuick.addActionListener(this);
		return panel;
	}

	private Component initButtonsPanel() {

		bclose = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(2, 30, 2, 10));
		buttonsPanel.add(bclose, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);

		buttonsPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 10, 5, 10));

		bclose.addActionListener(this);

		return buttonsPanel;
	}

	private void updateEnabled() {

		// Any text of length greater than 0 counts, so a single space is enough; the address
		// format is not checked here.
		if (emailAddressFieldQuick.getText().length() > 0 && customerNameQuick.getText().length() > 0) {
			sendEmailInvitationButtonQuick.setEnabled(true);
		} else {
			sendEmailInvitationButtonQuick.setEnabled(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		// Forwards to the private overload so that button clicks and keys share one dispatch path.
		actionPerformed(o);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// only send when the button itself could be used
			if (sendEmailInvitationButtonQuick.isEnabled()) {
				actionPerformed(sendEmailInvitationButtonQuick);
			}
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {

			// Escape closes the dialog even while a send is running.
			actionPerformed(bclose);
		}
	}

	/**
	 * Compares against the two buttons by identity; any other source is ignored.
	 */
	private void actionPerformed(Object o) {
		if (o == bclose) {
			// Only hides the dialog; a send thread that is already running carries on.
			setVisible(false);

		} else if (o == sendEmailInvitationButtonQuick) {
			// Disabled before the thread starts, so a second click or Enter cannot start another
			// send; the thread's finally block enables it again.
			sendEmailInvitationButtonQuick.setEnabled(false);
			emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS1") + "...");
			// The texts are read here and passed to the thread, so edits made during the send do
			// not change what is sent.
			final String customerNameText = customerNameQuick.getText();
			final String emailAddress = emailAddressFieldQuick.getText();
			new SendQuickEmailThread(customerNameText, emailAddress).start();

		}
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
		// The field text already includes the key by keyReleased, which is why the check runs here
		// and not in keyTyped. Enter's release is left out, so a send it started keeps the button
		// disabled.
		if (arg0.getKeyCode() != KeyEvent.VK_ENTER) {
			updateEnabled();
		}
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}

	/**
	 * Re-evaluates the send button state with the same rule that key releases use.
	 */
	public void valueChanged(ListSelectionEvent e) {
		updateEnabled();

	}

	/**
	 * A new thread is created for each send; it reads the dialog's hostname, client and status
	 * label directly.
	 */
	class SendQuickEmailThread extends Thread {
		private String name;
		private String address;

		/**
		 * @param name the customer
		 * @param address the email address
		 */
		public SendQuickEmailThread(String name, String address) {
			super("SendQuickEmailThread");
			this.name = name;
			this.address = address;
		}

		@Override
		public void run() {
			try {
				// A null invitation ID makes getURL return the plain customer address; for
				// example, host "srv" gives "<protocol>://srv/customer".
				final String url = InvitationURLPanel.getURL(hostname, null);
				client.sendInvitationQuickEmail(name, address, url);
				emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS2") + ".");
			} catch (Throwable t) {
				String message = t.getMessage();
				if (message != null) {
					emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS3") + ": " + message);
				} else {

					emailStatusLabelQuick.setText(Language.get("SEND_EMAIL_STATUS3") + ".");
				}
			} finally {
				// Runs after both success and failure, so the button can be used for another send
				// either way.
				sendEmailInvitationButtonQuick.setEnabled(true);
			}

		}
	}
}
