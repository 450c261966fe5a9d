package com.syrorio.shelp.util;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import com.syrorio.shelp.common.Language;

/**
 * Asks the technician for the password of a password protected machine.
 */
public class RemoteMachinePasswordDialog {

	/** Returns the password typed, or null when the technician cancelled. */
	public static String showPasswordDialog(Component parent) {
		JPasswordField field = new JPasswordField(20);
		field.addAncestorListener(new RequestFocusListener());
		int choice = JOptionPane.showConfirmDialog(parent, new Object[] { Language.get("PASSWORD"), field },
				Language.get("PASSWORD_DIALOG_TITLE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) return null;
		return new String(field.getPassword());
	}
}
