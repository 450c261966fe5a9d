/*
 * Shows a non-modal overlay dialog when the session link drops, picking its window title, heading,
 * description and icon from one of five state codes given at construction. The constructor sets
 * the window title, then calls setIsDead to create and fill the icon, title and description
 * labels, and then calls initUI to lay those labels out and show the dialog, so that order must
 * hold. Button clicks go through actionPerformed to the listener. Reconnect switches the dialog
 * into a reconnecting display that later setIsDead calls cannot overwrite, and setReconnectFailed
 * can replace it with a failure message. The machine online and offline setters update a status
 * label that initUI places in the button row.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.UnsupportedLookAndFeelException;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.icons.RotatingIcon;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ReconnectDialog extends ScaledGlassDialog implements ActionListener {
	/**
	 * State codes passed in by the caller. Any value other than 1 to 4, including STATE_UNKNOWN,
	 * falls through to the generic connection-failed texts.
	 */
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_REBOOT = 1;
	public static final int STATE_LOGOUT_POWEROFF = 2;
	public static final int STATE_SLEEP = 3;
	public static final int STATE_REMOTE_TERMINATE = 4;
	
	/**
	 * Callback for the two buttons. doReconnect is called only after the dialog has switched to
	 * its reconnecting display.
	 */
	interface ReconnectDialogListener {
		void doReconnect();
		void doTerminate();
	}
	
	private JButton terminateButton;
	private JButton reconnectButton;
	private ReconnectDialogListener listener;
	private JWrapLabel descriptionLabel;
	private JLabel iconLabel;
	private JLabel titleLabel;
	/**
	 * Set by doReconnect and cleared by no method here. While it is true, setIsDead returns at
	 * once, so a later link-down or link-dead event cannot replace the reconnecting or failure
	 * display.
	 */
	private boolean amReconnecting = false;
	/**
	 * Read only in initUI: it decides whether the reconnect button is added at all and which
	 * button gets the blue highlight.
	 */
	private boolean allowReconnect = false;
	private int currentState;
	
	public ReconnectDialog(RootPaneContainer rp, ReconnectDialogListener listener, boolean isDead, boolean allowReconnect, int currentState) {
		super(rp, 450, 170, false, true, false);
		this.currentState = currentState;
		
		// Uses the same state order as setIsDead. The checks compare one int, so exactly one
		// branch applies.
		if (isRebooting())
			setTitle(Language.get("CONNECTION_REBOOTING"));
		else if (isLogoutOrPowerOff())
			setTitle(Language.get("CONNECTION_LOGOUT_POWEROFF"));
		else if (isSleeping())
			setTitle(Language.get("CONNECTION_SLEEP"));
		else if (isRemotelyTerminatedSession())
			setTitle(Language.get("CONNECTION_REMOTE_TERMINATE"));
		else
			setTitle(Language.get("CONNECTION_FAILED"));
		
		this.listener = listener;
		this.allowReconnect = allowReconnect; 
		// For these three states the dead flag is forced to true whatever the caller passed. Sleep
		// and unknown keep the caller's value.
		if (isRebooting() || isLogoutOrPowerOff() || isRemotelyTerminatedSession())
			isDead = true;
		// Must run before initUI, because this call creates the title, description and icon labels
		// that initUI adds to the layout without null checks.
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
	 * Creates the labels on the first call only, so repeat calls from the handler reuse the
	 * components already in the layout. The isDead argument matters only in the unknown state:
	 * true shows the error icon and the dead description, false shows the refresh icon and the
	 * normal description.
	 */
	public void setIsDead(boolean isDead) {
		if (amReconnecting)
			return;
		if (titleLabel == null) {
			titleLabel = new JLabel();
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		}
		if (isRebooting())
			titleLabel.setText(Language.get("REBOOT_TITLE_2"));
		else if (isLogoutOrPowerOff())
			titleLabel.setText(Language.get("LOGOUT_TITLE"));
		else if (isSleeping())
			titleLabel.setText(Language.get("SLEEP_TITLE"));
		else if (isRemotelyTerminatedSession())
			titleLabel.setText(Language.get("CONNECTION_REMOTE_TERMINATE_TITLE"));
		else
			titleLabel.setText(Language.get("DISCONNECTED_TITLE"));
		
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
			Icon icon =  ImageLoader.getImageIcon(Icons.overlay(
					"O[images/svg/users/technician.svg,48 | images/svg/general/remove.svg,16]",
					"images/svg/computing/power-off.svg,16"));
			iconLabel.setIcon(icon);
			
		} else if (isSleeping()) {
			descriptionLabel.setText("<HTML>" + Language.get("SLEEP_DESCRIPTION") + "</HTML>");
			iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/sleep.svg,48"));
		} else if (isRemotelyTerminatedSession()) {
			descriptionLabel.setText("<HTML>" + Language.get("CONNECTION_REMOTE_TERMINATE_DESCRIPTION") + "</HTML>");
			iconLabel.setIcon(ImageLoader.getImageIconDisabled("images/svg/technology/screen.svg,48"));
		} else {
			if (isDead) {
				descriptionLabel.setText("<HTML>" + Language.get("DISCONNECTED_DESCRIPTION_DEAD") + "</HTML>");
				iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"));
			}
			else {
				descriptionLabel.setText("<HTML>" + Language.get("DISCONNECTED_DESCRIPTION") + "</HTML>");
				iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,33"));
			}
		}
		descriptionLabel.repaint();
	}
	
	/**
	 * machineStatusLabel is created in initUI, which the constructor always runs, so these setters
	 * work on any constructed dialog. The handler calls them on machine online and offline events.
	 */
	public void setMachineOffline() {
		machineStatusLabel.setIcon(ImageLoader.getImageIcon("images/svg/machine-state/offline.svg,16"));
		machineStatusLabel.setText(Language.get("OFFLINE"));
	}	
	
	public void setMachineOnline() {
		machineStatusLabel.setIcon(ImageLoader.getImageIcon("images/svg/machine-state/online.svg,16"));
		machineStatusLabel.setText(Language.get("ONLINE"));
	}

	private JLabel machineStatusLabel;
	
	/**
	 * Places the icon across two rows on the left, with the title and description stacked to its
	 * right and the button row spanning both columns below. It ends with setVisible, so
	 * constructing the dialog also shows it.
	 */
	private void initUI() {
		setModal(false);
		GbPanel main = new GbPanel(new ScaledInsets(2,2,2,2));
		main.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 10, 10));
		// The constructor's setIsDead call has already created the icon, title and description labels.
		if (isRemotelyTerminatedSession()) {
			terminateButton = new JButton(Language.get("CLOSE"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		}
		else {
			terminateButton = new JButton(Language.get("CLOSE_SESSION"), ImageLoader.getImageIcon("images/svg/general/cancel.svg,16"));
		}
		// The reconnect button is created and given a listener even when it is not added to the
		// panel, so doReconnect and setReconnectFailed can use it without null checks.
		reconnectButton = new JButton(Language.get("DISCONNECTED_RECONNECT"), ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,16"));
		terminateButton.addActionListener(this);
		reconnectButton.addActionListener(this);
		reconnectButton.addAncestorListener(new RequestFocusListener());
		
		machineStatusLabel = new JLabel();
		
		GbPanel buttonsPanel = new GbPanel(new ScaledInsets(5,5,5,5));
		JPanel panel = new JPanel();
		// Rows are fixed at 1, so GridLayout sets the column count from the number of components:
		// three equal cells with reconnect, two without.
		panel.setLayout(new GridLayout(1, 3, 10, 0));
		panel.add(machineStatusLabel);
		
		panel.add(terminateButton);
		if (allowReconnect) {
			panel.add(reconnectButton);
			SHButtonUI.makeButtonBlue(reconnectButton);
		}
		else
			SHButtonUI.makeButtonBlue(terminateButton);
		
		// Horizontal weight 1 with anchor EAST and fill NONE keeps the button row at its preferred
		// size against the right edge.
		buttonsPanel.add(panel, 0,0,1,1, 1,0, GridBagConstraints.EAST,GridBagConstraints.NONE);
		
		main.add(iconLabel, 0,0, 1,2, 0,0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
		main.add(titleLabel, 1,0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		main.add(descriptionLabel, 1,1, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		main.add(buttonsPanel, 0,2, 2,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		getContentPane().add(main);
		setVisible(true);
	}

	/**
	 * Standalone demo. It loads translations, opens a 500 by 500 frame and shows a
	 * remote-terminate dialog. It prints the focus owner before and after asking focus for the
	 * reconnect button, then after 5 seconds calls setIsDead(true) on the live dialog.
	 */
	public static void main(String args[]) throws UnsupportedLookAndFeelException, IOException, InterruptedException {
		Language.loadTranslations();
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(500, 500);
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
		}, false, true, STATE_REMOTE_TERMINATE);
		System.out.println(frame.getFocusOwner());
		dialog.setMachineOffline();
		dialog.reconnectButton.requestFocusInWindow();
		System.out.println(frame.getFocusOwner());
		
		Thread.sleep(5000);
		dialog.setIsDead(true);
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == terminateButton) {
			System.out.println("[ReconnectDialog] Terminate button pressed");
			// The dialog is hidden before the listener runs, so the connection is closed with the
			// dialog already gone.
			setVisible(false);
			listener.doTerminate();
		}
		else if (e.getSource() == reconnectButton) {
			System.out.println("[ReconnectDialog] Reconnect button pressed");
			doReconnect();
		}
	}

	/**
	 * Also called directly by the handler when the machine comes back online, not only from the
	 * button. The flag is set first so later setIsDead calls are ignored, and the button is
	 * disabled before the listener starts the retry thread.
	 */
	public void doReconnect() {
		amReconnecting = true;
		reconnectButton.setEnabled(false);
		titleLabel.setText(Language.get("RECONNECTION_TITLE"));
		descriptionLabel.setText(Language.get("RECONNECTION_DESCRIPTION") + "...");
		RotatingIcon icon = new RotatingIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,33"));
		iconLabel.setIcon(icon);
		repaint();
		listener.doReconnect();
	}

	/**
	 * Only a true argument changes anything. Re-enabling the button lets the user start another
	 * retry run, while amReconnecting stays true, so setIsDead remains blocked.
	 */
	public void setReconnectFailed(boolean reconnectedFailed) {
		if (reconnectedFailed) {
			iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"));
			titleLabel.setText(Language.get("UNABLE_RECONNECT_TITLE"));
			descriptionLabel.setText(Language.get("UNABLE_RECONNECT_MESSAGE"));
			reconnectButton.setEnabled(true);
			repaint();
		}
	}
}
