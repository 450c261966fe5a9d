/*
 * Shows a modal dialog that asks for a new password twice, plus the current password when
 * requireOldPassword is set, and keeps OK disabled until the input is acceptable. Every key
 * release in the fields reruns the check in keyReleased. That check enables or disables OK, stores
 * the accepted password in newPassword or clears it, and submits on Enter. The caller supplies a
 * PasswordValidator to test the current password; the two nested validators compare against a
 * plain string or a LazyHashPassword. Results are read through isOK and getSetPassword.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyHashPassword;

import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class PasswordDialog implements KeyListener {
	private final AbstractGlassDialog dialog;
	
	private final OKCancelDialogPanel dialogPanel;
	private JFixedWidthPasswordField oldPasswordField;
	private JFixedWidthPasswordField newPassword1;
	private JFixedWidthPasswordField newPassword2;
	
	private boolean requireOldPassword;
	private String username;
	private PasswordValidator passwordValidator;
	
	/** If non-null, this is the new password. */
	private char[] newPassword;
	
	/**
	 * requireOldPassword decides whether the old-password row exists and is checked; isAdminUser
	 * only picks the description text. When passwordValidator is null, the old-password field can
	 * still be shown but is never verified.
	 */
	public PasswordDialog(RootPaneContainer rpc, boolean requireOldPassword, String username, PasswordValidator passwordValidator, boolean isAdminUser) {
		this.requireOldPassword = requireOldPassword;
		this.username = username;
		this.passwordValidator = passwordValidator;
		dialogPanel = new OKCancelDialogPanel(Language.get("PASSWORD_DIALOG_SET_PASSWORD"), Language.get("CANCEL"));
		dialogPanel.setIcon(ImageLoader.getImageIcon("images/svg/general/lock.svg,48"));
		
		if(isAdminUser) {
			dialogPanel.setTitle(Language.get("PASSWORD_DIALOG_DESC_ADMIN"), false);
		} else {
			dialogPanel.setTitle(Language.get("PASSWORD_DIALOG_DESC", username), false);
		}
		FixedWidthGbPanel fixedWidthComponent = new FixedWidthGbPanel(new ScaledInsets(5, 5, 5, 5));
		JLabel oldPasswordLabel = new JLabel(Language.get("PASSWORD_DIALOG_OLD"));
		JLabel newPassword1Label = new JLabel(Language.get("PASSWORD_DIALOG_NEW1"));
		JLabel newPassword2Label = new JLabel(Language.get("PASSWORD_DIALOG_NEW2"));
		
		oldPasswordField = new JFixedWidthPasswordField();
		newPassword1 = new JFixedWidthPasswordField();
		newPassword2 = new JFixedWidthPasswordField();
		
		// Y advances only after the field in column 1 is placed, so each label shares a row with
		// its field. With the old-password row the new-password rows land at 1 and 2; without it
		// they land at 0 and 1.
		int Y = 0;
		if(requireOldPassword) {
			fixedWidthComponent.add(oldPasswordLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			fixedWidthComponent.add(oldPasswordField, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		fixedWidthComponent.add(newPassword1Label, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		fixedWidthComponent.add(newPassword1, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		fixedWidthComponent.add(newPassword2Label, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		fixedWidthComponent.add(newPassword2, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		if(requireOldPassword) {
			oldPasswordField.addKeyListener(this);
		}
		newPassword1.addKeyListener(this);
		newPassword2.addKeyListener(this);
		// Starts disabled because nothing has been typed yet; the first key release decides.
		dialogPanel.setOkEnabled(false);
		dialogPanel.setContent(fixedWidthComponent);
		
		dialog = new AbstractGlassDialog(rpc, 550, dialogPanel);
		dialog.setTitle(Language.get("PASSWORD_DIALOG_TITLE"));
		dialog.setModal(true);
		dialog.showDialog();
	}
	
	/** Returns the last valid password the user entered. Null, otherwise. */
	public char[] getSetPassword() {
		return newPassword;
	}
	
	public boolean isOK() {
		return dialogPanel.isOK();
	}
	
	public interface PasswordValidator {
		public boolean matchesPassword(String password);
	}
	
	public static class StringPasswordValidator implements PasswordValidator {
		private final String oldPassword;
		
		public StringPasswordValidator(String oldPassword) {
			this.oldPassword = oldPassword;
		}
		/**
		 * Exact, case-sensitive string comparison against the stored password.
		 */
		public boolean matchesPassword(String newPassword) {
			return oldPassword.equals(newPassword);
		}
	}
	public static class HashPasswordValidator implements PasswordValidator {
		private final LazyHashPassword oldPassword;
		
		public HashPasswordValidator(LazyHashPassword oldPassword) {
			this.oldPassword = oldPassword;
		}
		public boolean matchesPassword(String newPassword) {
			return oldPassword.matches(newPassword);
		}
	}
	
	
	
	
	
	@Override public void keyPressed(KeyEvent e) {}
	/**
	 * Escape cancels from any field and skips validation entirely.
	 */
	@Override public void keyReleased(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dialog.cancelPressed();
			return;
		}
		
		// Both new entries must be identical and non-empty: "abc" and "abc" pass, while two empty
		// fields or "abc" and "abd" do not.
		boolean valid = Arrays.equals(newPassword1.getPassword(), newPassword2.getPassword()) && newPassword1.getPassword().length>0;
		
		// The old password is checked only once the new pair already passes, and only when a
		// validator was given.
		if(valid && requireOldPassword && passwordValidator != null) {
			valid = passwordValidator.matchesPassword(new String(oldPasswordField.getPassword()));
		}
		
		dialogPanel.setOkEnabled(valid);
		
		// newPassword follows the latest key release, so editing back to an invalid state sets it
		// to null even if it was valid before. Enter submits only when the current input passes.
		if(valid) {
			newPassword = newPassword1.getPassword();
			if(e.getKeyCode() == KeyEvent.VK_ENTER) {
				dialog.okPressed();
			}
		} else {
			newPassword = null;
		}
	}
	@Override public void keyTyped(KeyEvent e) {}
}
