package com.syrorio.shelp.tech.vnc;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.layout.GbPanel;
import utils.swing.customlaf.ScaledInsets;

/**
 * Asks for the credentials a VNC server wants: a password alone for standard VNC
 * authentication, otherwise a username and password.
 */
public class VNCCredentialsGlassDialog extends OKCancelDialogPanel
{
	private final boolean passwordOnly;
	private JTextField usernameField = new JTextField(20);
	private JPasswordField passwordField = new JPasswordField(20);

	public VNCCredentialsGlassDialog(boolean passwordOnly)
	{
		super(Language.get("OK"), Language.get("CANCEL"));
		this.passwordOnly = passwordOnly;
		GbPanel panel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		int Y = 0;
		if (!passwordOnly)
		{
			panel.add(new JLabel(Language.get("USERNAME")), 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			panel.add(usernameField, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		panel.add(new JLabel(Language.get("PASSWORD")), 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		panel.add(passwordField, 1, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		setTitle(Language.get("VNC_CREDENTIALS_TITLE"), true);
		setContent(new FixedWidthPanel(panel));
	}

	/**
	 * Returns once the dialog is closed.
	 */
	public void showDialog(RootPaneContainer frame)
	{
		new AbstractGlassDialog(frame, 400, this).showDialog();
	}

	/**
	 * Null when cancelled or when only a password is asked for.
	 */
	public String getVNCUsername()
	{
		return isOK() && !passwordOnly ? usernameField.getText() : null;
	}

	/**
	 * Null when cancelled.
	 */
	public String getVNCPassword()
	{
		return isOK() ? new String(passwordField.getPassword()) : null;
	}
}
