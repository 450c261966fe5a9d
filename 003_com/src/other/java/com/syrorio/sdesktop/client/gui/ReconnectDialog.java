/*
 * Shows the state of a lost connection to a remote machine and lets the user close the session or
 * try again. The state code given at construction picks the title, icon and wording, and setIsDead
 * switches a plain disconnect between its recoverable and dead forms until a reconnect starts.
 * Pressing reconnect, or a caller invoking doReconnect, shows a spinning icon and hands off to
 * ReconnectDialogListener.doReconnect; setReconnectFailed then restores an error view. Pressing
 * close hides the dialog and calls doTerminate, while setMachineOnline and setMachineOffline
 * update a status label beside the buttons.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.UnsupportedLookAndFeelException;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.icons.RotatingIcon;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ReconnectDialog extends ScaledGlassDialog implements ActionListener {

	/**
	 * State codes passed by the caller; any value other than 1 to 4 is handled like STATE_UNKNOWN,
	 * a plain dropped connection.
	 */
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_REBOOT = 1;
	public static final int STATE_LOGOUT_POWEROFF = 2;
	public static final int STATE_SLEEP = 3;
	public static final int STATE_REMOTE_TERMINATE = 4;

	private JButton terminateButton;
	private JButton reconnectButton;

	private ReconnectDialogListener listener;
	private JWrapLabel descriptionLabel;
	private JLabel iconLabel;
	private JLabel titleLabel;

	/**
	 * Set by doReconnect and never cleared in this class, so once a reconnect has started,
	 * setIsDead no longer changes the dialog.
	 */
	private boolean amReconnecting = false;
	/**
	 * When false, the reconnect button is left out of the layout and the close button gets the
	 * blue highlight instead.
	 */
	private boolean allowReconnect = false;

	private int currentState;

	private boolean isDead = false;

	private JLabel machineStatusLabel;

	public ReconnectDialog(RootPaneContainer rootPane, ReconnectDialogListener listener, boolean isDead, boolean allowReconnect, int currentState) {
		super(rootPane, 460, 190, false, true, false);
		this.currentState = currentState;

		// The title checks the specific states first; for example, currentState 3 gives
		// CONNECTION_SLEEP, while 0 or an unlisted value falls through to CONNECTION_FAILED.
		if (isRebooting()) {
			setTitle(Language.get("CONNECTION_REBOOTING"));
		} else if (isLogoutOrPowerOff()) {
			setTitle(Language.get("CONNECTION_LOGOUT_POWEROFF"));
		} else if (isSleeping()) {
			setTitle(Language.get("CONNECTION_SLEEP"));
		} else if (isRemotelyTerminatedSession()) {
			setTitle(Language.get("CONNECTION_REMOTE_TERMINATE"));
		} else {
			setTitle(Language.get("CONNECTION_FAILED"));
		}

		this.listener = listener;
		this.allowReconnect = allowReconnect;

		// Reboot, logout/power-off and remote termination are always treated as dead, whatever the
		// isDead argument; sleep and unknown keep the caller's value.
		if (isRebooting() || isLogoutOrPowerOff() || isRemotelyTerminatedSession()) isDead = true;
		
		// This runs before initUI, so setIsDead creates the three labels it needs; initUI calls it
		// again later and reuses them.
		setIsDead(isDead);

		System.out.println("[ReconnectDialog] New reconnect dialog created.");
		initUI();
	}

	private boolean isSleeping() {
		return currentState == STATE_SLEEP;
	}

	private boolean isRebooting() {
		return currentState == STATE_REBOOT;
	}

	private boolean isLogoutOrPowerOff() {
		return currentState == STATE_LOGOUT_POWEROFF;
	}
	
	private boolean isRemotelyTerminatedSession() {
		return currentState == STATE_REMOTE_TERMINATE;
	}

	/**
	 * Sets the title, description and icon for the current state. The state is checked before
	 * isDead, so isDead only matters for an unknown state, where it picks the error icon and dead
	 * text over the refresh icon and recoverable text.
	 */
	public void setIsDead(boolean isDead) {

		// The reconnecting view, or the failure view shown after it, is left in place.
		if(amReconnecting) {
			return;
		}
		this.isDead = isDead;
		
		// Labels are created lazily because the constructor calls this method before initUI builds
		// the rest of the layout.
		if (titleLabel == null) {
			titleLabel = new JLabel();
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		}
		if (isRebooting()) {
			titleLabel.setText(Language.get("REBOOT_TITLE_2"));
		} else if (isLogoutOrPowerOff()) {
			titleLabel.setText(Language.get("LOGOUT_TITLE"));
		} else if(isSleeping()) {
			titleLabel.setText(Language.get("SLEEP_TITLE"));
		} else if (isRemotelyTerminatedSession()) {
			titleLabel.setText(Language.get("CONNECTION_REMOTE_TERMINATE_TITLE"));
		} else {
			titleLabel.setText(Language.get("DISCONNECTED_TITLE"));
		}

		if (descriptionLabel == null) {
			descriptionLabel = new JWrapLabel();
		}

		if (iconLabel == null) {
			iconLabel = new JLabel();
			iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 20));
		}

		if (isRebooting()) {
			descriptionLabel.setText("<HTML>" + Language.get("REBOOT_DESCRIPTION") + "</HTML>");
			iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,33"));
		} else if (isLogoutOrPowerOff()) {
			descriptionLabel.setText("<HTML>" + Language.get("LOGOUT_DESCRIPTION") + "</HTML>");
			Icon icon = ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("O[images/svg/users/technician.svg,48 | images/svg/general/remove.svg,16]"), ImageLoader.getImageIcon("images/svg/computing/power-off.svg,16"));
			iconLabel.setIcon(icon);
		} else if (isSleeping()) {
			descriptionLabel.setText("<HTML>" + Language.get("SLEEP_DESCRIPTION") + "</HTML>");
			iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/sleep.svg,48"));
		} else if (isRemotelyTerminatedSession()) {
			descriptionLabel.setText("<HTML>" + Language.get("CONNECTION_REMOTE_TERMINATE_DESCRIPTION") + "</HTML>");
			iconLabel.setIcon(ImageLoader.getImageIconDisabled("images/svg/technology/screen.svg,48"));
		} else if (isDead) {
			descriptionLabel.setText("<HTML>" + Language.get("DISCONNECTED_DESCRIPTION_DEAD") + "</HTML>");
			iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"));
		} else {
			descriptionLabel.setText("<HTML>" + Language.get("DISCONNECTED_DESCRIPTION") + "</HTML>");
			iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,33"));
		}
		descriptionLabel.repaint();
	}

	/**
	 * machineStatusLabel is created in initUI, which the constructor always runs, so both status
	 * setters work on any constructed dialog.
	 */
	public void setMachineOffline() {
		machineStatusLabel.setIcon(ImageLoader.getImageIcon("images/svg/machine-state/offline.svg,16"));
		machineStatusLabel.setText(Language.get("OFFLINE"));
	}

	public void setMachineOnline() {
		machineStatusLabel.setIcon(ImageLoader.getImageIcon("images/svg/machine-state/online.svg,16"));
		machineStatusLabel.setText(Language.get("ONLINE"));
	}

	private void initUI() {
		setModal(false);

		GbPanel main = new GbPanel(new ScaledInsets(2,2,2,2));
		main.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 10, 10));

		setIsDead(this.isDead);

		// A remotely terminated session gets the shorter CLOSE label; every other state uses
		// CLOSE_SESSION.
		if (isRemotelyTerminatedSession()) {
			terminateButton = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16")); 
		} else {
			terminateButton = new JButton(Language.get("CLOSE_SESSION"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		}
		reconnectButton = new JButton(Language.get("DISCONNECTED_RECONNECT"), ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,16"));
		terminateButton.addActionListener(this);
		reconnectButton.addActionListener(this);
		reconnectButton.addAncestorListener(new RequestFocusListener());
		machineStatusLabel = new JLabel();

		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(5,5,5,5));
		JPanel panel = new JPanel();
		// One row of three equal cells with a gap from scale(10): status label, close, and
		// reconnect when allowed.
		panel.setLayout(new GridLayout(1, 3, QuaneVikLookAndFeel.scale(10), 0));
		panel.add(machineStatusLabel);
		panel.add(terminateButton);

		if(allowReconnect) {
			panel.add(reconnectButton);
			SHButtonUI.makeButtonBlue(reconnectButton);
		} else {
			SHButtonUI.makeButtonBlue(terminateButton);
		}

		buttonsPanel.add(panel, 0,0, 1,1 , 1,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		// The icon spans the title and description rows, and the button row sits below them across
		// both columns.
		main.add(iconLabel, 0,0, 1,2, 0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE);
		main.add(titleLabel, 1,0, 1,1 , 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		main.add(descriptionLabel, 1,1, 1,1 , 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		main.add(buttonsPanel, 0,2 , 2,1 , 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		getContentPane().add(main);
		setVisible(true);
	}

	/**
	 * Demo: opens a remote-terminate dialog and marks the machine offline. After five seconds it
	 * calls setIsDead(true), which rewrites the same remote-terminate text.
	 */
	public static void main(String[] args) throws UnsupportedLookAndFeelException, IOException, InterruptedException {
		Language.loadTranslations();
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(QuaneVikFrame.EXIT_ON_CLOSE);
		frame.setSize(500,500);
		frame.setVisible(true);
		ReconnectDialog dialog = new ReconnectDialog(frame, new ReconnectDialogListener() {

			@Override
			public void doReconnect() {
				System.out.println("Reconnect");				
			}

			@Override
			public void doTerminate() {
				System.out.println("Terminate");
			}
		}, true, true, STATE_REMOTE_TERMINATE);
		System.out.println(frame.getFocusOwner());
		dialog.setMachineOffline();
		dialog.reconnectButton.requestFocusInWindow();
		System.out.println(frame.getFocusOwner());		
		Thread.sleep(5000);
		System.out.println("Set is dead");
		dialog.setIsDead(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Terminate hides the dialog before notifying the listener; reconnect keeps the dialog
		// open to show progress.
		if (e.getSource() == terminateButton) {
			System.out.println("[ReconnectDialog] Terminate button pressed");
			setVisible(false);
			listener.doTerminate();
		} else if (e.getSource() == reconnectButton) {
			System.out.println("[ReconnectDialog] Reconnect button pressed");
			doReconnect();
		}
	}

	/**
	 * Shows the reconnecting view before calling the listener. The button stays disabled until
	 * setReconnectFailed(true) re-enables it.
	 */
	public void doReconnect() {
		amReconnecting = true;
		reconnectButton.setEnabled(false);
		titleLabel.setText(Language.get("RECONNECTION_TITLE"));
		descriptionLabel.setText(Language.get("RECONNECTION_DESCRIPTION") + "...");
		RotatingIcon icon = new RotatingIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,33"));
		iconLabel.setIcon(icon);
		this.repaint();
		listener.doReconnect();
	}

	/**
	 * Only true has an effect: it shows the error icon and failure text and re-enables reconnect.
	 * amReconnecting stays set, so setIsDead still leaves this view alone. Passing false does
	 * nothing.
	 */
	public void setReconnectFailed(boolean reconnectedFailed) {
		if (reconnectedFailed) {
			iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"));
			titleLabel.setText(Language.get("UNABLE_RECONNECT_TITLE"));
			descriptionLabel.setText(Language.get("UNABLE_RECONNECT_MESSAGE"));
			reconnectButton.setEnabled(true);
			this.repaint();
		}
	}

	/**
	 * Callback pair implemented by ReconnectHandler: doReconnect runs after the reconnecting view
	 * is shown, and doTerminate runs after the dialog is hidden.
	 */
	interface ReconnectDialogListener {
		void doReconnect();

		void doTerminate();
	}

}
