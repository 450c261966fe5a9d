package com.syrorio.shelp.util;

import java.awt.Frame;
import java.awt.GridLayout;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * DialogAuthenticator shows a swing dialog to prompt for username/password
 * The dialog is modal, so the dialog appears focused until user has completed authentication
 */
public class DialogAuthenticator extends Authenticator {
	Frame frame;
	public DialogAuthenticator(Frame frame) {
		this.frame = frame;
	}
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		// One dialog is shown no matter how many threads ask at once; later callers wait on LOCK
		// and then get the credentials already entered.
		synchronized (LOCK) {
			if (auth==null) {
				JPanel main = new JPanel();
				main.setLayout(new GridLayout(4,1));
				JLabel username = new JLabel("Username (or \"Domain\\Username\")");
				JLabel pass = new JLabel("Password");
				JTextField u = new JTextField();
				JPasswordField p = new JPasswordField();
				main.add(username);
				main.add(u);
				main.add(pass);
				main.add(p);
				int result = JOptionPane.showConfirmDialog(frame,main,"Authorization Required",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
				if (result != JOptionPane.OK_OPTION) {
					return null;
				}
				// Confirmed credentials are kept and returned for every later request, so the user is
				// prompted only until credentials have been confirmed once per authenticator.
				auth = new PasswordAuthentication(u.getText(),p.getPassword());
			}
		}
		return auth;
	}
	Object LOCK = new Object();
	PasswordAuthentication auth = null;
}
