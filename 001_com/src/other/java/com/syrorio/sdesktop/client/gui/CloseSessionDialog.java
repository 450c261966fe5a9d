/*
 * Builds and immediately shows a modal confirmation for closing one or more sessions, with Close,
 * Cancel and an optional Lock button. The button handlers only record flags and hide the dialog.
 * The caller reads the choice afterwards through isOKPressed and isLockPressed.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.jdialog.AbstractDialog;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.icons.SafeDialogIcon;
import utils.swing.images.ImageLoader;

public class CloseSessionDialog implements ActionListener {
	private final AbstractDialog dialog;
	
	private boolean okPressed = false;
	/**
	 * Also forced to true in the constructor when no lock option is shown.
	 */
	private boolean lockPressed = false;
	
	private final String okButtonText;
	/**
	 * Both labels are resolved once, when the class loads, and actionPerformed compares button
	 * text against them.
	 */
	private static final String cancelButtonText = Language.get("CANCEL");
	private static final String lockButtonText = Language.get("CLOSE_SESSION_LOCK");
	private final JButton closeButton, lockButton, cancelButton;
	
	public CloseSessionDialog(JFrame owner, boolean showLockOption,int numberOfSessions) {
		AbstractDialogPanel adp = new AbstractDialogPanel();
		// A count of 0 or 1 gives the singular button text. The message and icon below test for
		// exactly 1, so 0 gets the multi-session versions.
		if(numberOfSessions <= 1){
			okButtonText = Language.get("CLOSE_SESSION");
		} else {
			okButtonText = Language.get("CLOSE_SESSIONS");
		}
		closeButton = adp.addRightButton(okButtonText, true, this);
		if(showLockOption){
			lockButton = adp.addRightButton(lockButtonText, false, this);
		} else {
			lockButton = null;
		}
		cancelButton = adp.addLeftButton(cancelButtonText, false, this);
		
		adp.setTitle(Language.get("CONFIRM_CLOSE_TITLE"), true);
		
		FixedWidthLabel label = new FixedWidthLabel(
				numberOfSessions == 1 ? 
						Language.get("CONFIRM_CLOSE")
						: Language.get("CONFIRM_CLOSE_MULTI", numberOfSessions));
		adp.setContent(label);


		// Without a lock option, isLockPressed reports true whatever button is pressed, including
		// Cancel.
		if(!showLockOption){
			lockPressed = true;
		}
		
		if (numberOfSessions == 1) {
			adp.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TECHHELPUI_CLOSE_WARNING_LARGE));
		} else {
			adp.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TECHHELPUI_MULTI_CLOSE_WARNING));
		}
		
		dialog = new AbstractDialog(owner, 370, adp);
		dialog.setBackground(adp.getRootComponent().getBackground());
        
        SafeDialogIcon.setDialogIcon(dialog, ClientBranding.get().getLogo32(true));
        dialog.setTitle(Language.get("CONFIRM_CLOSE_TITLE"));
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(owner);
        dialog.setModal(true);
    
        dialog.showDialog();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Buttons are told apart by their visible text. Any button whose text matches neither
		// label, such as Cancel, is treated as cancel.
		if(((JButton)e.getSource()).getText().equals(okButtonText)) {
			okPressed();
		} else if (((JButton)e.getSource()).getText().equals(lockButtonText)){
			lockPressed();
		} else {
			cancelPressed();
		}
	}

	private void okPressed() {
		okPressed = true;
		dialog.setVisible(false);
	}
	private void lockPressed() {
		lockPressed = true;
		dialog.setVisible(false);
	}

	/**
	 * Leaves both flags as they were, so a plain cancel reports false for isOKPressed.
	 */
	protected void cancelPressed() {
		dialog.setVisible(false);
	}
	
	public boolean isOKPressed() {
		return okPressed;
	}

	public boolean isLockPressed() {
		return lockPressed;
	}
}
