/*
 * Shows a dialog asking whether to restart a remote machine, with a safe-mode button and a force
 * checkbox offered only when the remote OS is Windows or Linux. The constructor loads the saved
 * force choice, builds the layout in initUI and shows the dialog. A button press in
 * actionPerformed records the choice, saves the checkbox state back when the box was shown, and
 * hides the dialog. Callers read the outcome through force(), doReboot() and doSafeModeReboot()
 * once the dialog is hidden, and cancel leaves both reboot flags false.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.UnsupportedLookAndFeelException;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.ScalingUtil;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RebootDialog extends ScaledGlassDialog implements ActionListener {

	private JButton rebootButton;
	private JButton rebootSafeModeButton;
	private JButton cancelButton;
	private JWrapLabel descriptionLabel;
	private JLabel iconLabel;
	private JLabel titleLabel;
	private boolean remoteOSIsWindows;
	private boolean remoteOSIsLinux;
	private boolean showWarning;

	/**
	 * Outcome flags, both false until a reboot button is pressed; each of those buttons sets only
	 * its own flag.
	 */
	private boolean doRebootSafeMode = false;
	private boolean doReboot = false;

	private JCheckBox forceBox;
	/**
	 * Starts as the saved preference and is overwritten with the checkbox state only when a reboot
	 * button is pressed, so after a cancel force() returns the loaded value.
	 */
	private boolean force = false;

	public RebootDialog(RootPaneContainer rootPane, boolean remoteOSIsWindows, boolean remoteOSIsLinux, boolean showWarning) {
		// The first size argument adds 100 for the warning text, giving 580 with showWarning and
		// 480 without.
		super(rootPane, 380 + (showWarning ? 100 : 0) + 100, 210, true, true, false);

		setTitle(Language.get("REBOOT_TITLE"));
		this.remoteOSIsWindows = remoteOSIsWindows;
		this.remoteOSIsLinux = remoteOSIsLinux;
		this.showWarning = showWarning;

		// A failure while reading the saved preference is printed and force stays false, so the
		// dialog still opens with the box unchecked.
		try {
			force = SessionProperties.INSTANCE.getBooleanProp("f_rbt", false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// initUI reads remoteOSIsWindows, remoteOSIsLinux, showWarning and force, so it must run
		// after all of them are assigned.
		initUI();

	}

	private void initUI() {
		GbPanel main = new GbPanel(new ScaledInsets(2, 2, 2, 2));
		main.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 10, 10));

		rebootButton = new JButton(Language.get("RESTART"));
		rebootSafeModeButton = new JButton(Language.get("REBOOT_SAFE_MODE"));
		cancelButton = new JButton(Language.get("CANCEL"));
		forceBox = new JCheckBox(Language.get("FORCE_REBOOT"));
		forceBox.setSelected(force);

		titleLabel = new JWrapLabel("<html>" + Language.get("REBOOT_TITLE") + "</html>");
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

		// With showWarning set, the two warning texts are joined with a space inside one HTML
		// string, so they show as a single paragraph.
		if (showWarning) {
			descriptionLabel = new JWrapLabel("<html>" + Language.get("SG_REBOOT_WARNING_1") + " " + Language.get("SG_REBOOT_WARNING_2") + "</html>");
		} else {
			descriptionLabel = new JWrapLabel("<html>" + Language.get("REBOOT_DIALOG_WARNING") + "</html>");
		}
		iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/arrows/reboot.svg,48"));
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 10));
		
		 rebootButton.addActionListener(this);
		 rebootSafeModeButton.addActionListener(this);
		 cancelButton.addActionListener(this);
		 // The ancestor listener is notified when the reboot button is added to a displayed
		 // hierarchy.
		 rebootButton.addAncestorListener(new RequestFocusListener());
		 // Safe mode is offered only for Windows or Linux targets; the hidden button still
		 // occupies the first column of the button row.
		 rebootSafeModeButton.setVisible(remoteOSIsWindows || remoteOSIsLinux);
		 GbPanel descriptionPanel = new GbPanel();
		 descriptionPanel.add(descriptionLabel, 0,0, 1,1 , 100,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		 GbPanel panel = new GbPanel();
		 panel.add(rebootSafeModeButton, 0,0, 1,1 , 1,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0,0,0, 10));
		 panel.add(cancelButton, 1,0, 1,1 , 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0,0,0, 10));
		 panel.add(rebootButton, 2,0, 1,1 , 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0,0,0, 0));
		 SHButtonUI.makeButtonBlue(rebootButton);

		 {
			 GbPanel buttonsPanel = new GbPanel();
			 // When the safe-mode button is shown, the button row fills the width; otherwise it
			 // keeps its preferred size anchored at the bottom right.
			 if(remoteOSIsWindows || remoteOSIsLinux) {
				buttonsPanel.add(panel, 0,0, 1,1 , 1,1, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL);
			 } else {
				 buttonsPanel.add(panel, 0,0, 1,1 , 1,1, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE);
			 }

			 // Y counts rows: the icon spans rows 0 and 1 beside the title and description, and
			 // the force box takes row 2 only for Windows or Linux. The buttons therefore land on
			 // row 3 in that case or on row 2 otherwise, spanning both columns.
			 int Y = 0;
			 main.add(iconLabel, 0,Y, 1,2, 0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE);
			 main.add(titleLabel, 1,Y++, 1,1 , 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3,3,10,3));
			 main.add(descriptionPanel, 1,Y++, 1,1 , 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			 if (remoteOSIsWindows || remoteOSIsLinux) main.add(forceBox, 1,Y++, 1,1 , 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5,0,0,0));
			 main.add(buttonsPanel, 0,Y++ , 2,1 , 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		 }
		 getContentPane().add(main);
		 setVisible(true);
	}

	public boolean force() {
		return force;
	}

	public boolean doReboot() {
		return doReboot;
	}

	public boolean doSafeModeReboot() {
		return doRebootSafeMode;
	}

	/**
	 * Demo entry point: forces 200 percent scaling and opens a Windows dialog, then a Linux one,
	 * over a plain frame.
	 */
	public static void main(String[] args) throws UnsupportedLookAndFeelException, IOException, InterruptedException {

		ScalingUtil.forceScalingPercentage(200);
		Language.loadTranslations();
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(QuaneVikFrame.EXIT_ON_CLOSE);
		frame.setSize(500,500);
		frame.setVisible(true);
		RebootDialog dialog = new RebootDialog(frame, true, false, false);
		dialog = new RebootDialog(frame, false, true, false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == rebootButton) {
			force = forceBox.isSelected();
			doReboot = true;
			// The checkbox is only on screen for Windows or Linux, so only then is its state saved
			// back under the key the constructor reads.
			if(remoteOSIsWindows || remoteOSIsLinux) SessionProperties.INSTANCE.setPropAndSave("f_rbt", Boolean.toString(force));
			setVisible(false);
		} else if (e.getSource() == cancelButton) {
			// Cancel only hides the dialog, so neither reboot flag is set.
			setVisible(false);
		} else if (e.getSource() == rebootSafeModeButton) {
			force = forceBox.isSelected();
			doRebootSafeMode = true;
			if(remoteOSIsWindows || remoteOSIsLinux) SessionProperties.INSTANCE.setPropAndSave("f_rbt", Boolean.toString(force));
			setVisible(false);
		}

	}

}
