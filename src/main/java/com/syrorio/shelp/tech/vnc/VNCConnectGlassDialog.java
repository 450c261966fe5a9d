package com.syrorio.shelp.tech.vnc;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.layout.GbPanel;
import utils.swing.customlaf.ScaledInsets;

/**
 * Asks for the host and port of a VNC server, as seen from the remote machine, to connect to
 * through the session.
 */
public class VNCConnectGlassDialog extends OKCancelDialogPanel
{
	/** The port a VNC server listens on for display 0. */
	private static final String DEFAULT_PORT = "5900";

	private JTextField hostnameField = new JTextField("localhost", 20);
	private JTextField portField = new JTextField(DEFAULT_PORT, 6);

	public VNCConnectGlassDialog()
	{
		super(Language.get("CONNECT"), Language.get("CANCEL"));
		GbPanel panel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		panel.add(new JLabel(Language.get("VNC_HOSTNAME")), 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		panel.add(hostnameField, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		panel.add(new JLabel(Language.get("VNC_PORT")), 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		panel.add(portField, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		setTitle(Language.get("VNC_CONNECT_TITLE"), true);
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
	 * Null when cancelled or left empty.
	 */
	public String getVNCHostname()
	{
		return valueOf(hostnameField);
	}

	/**
	 * Null when cancelled or left empty.
	 */
	public String getVNCPort()
	{
		return valueOf(portField);
	}

	private String valueOf(JTextField field)
	{
		String text = field.getText().trim();
		return isOK() && text.length() > 0 ? text : null;
	}
}
