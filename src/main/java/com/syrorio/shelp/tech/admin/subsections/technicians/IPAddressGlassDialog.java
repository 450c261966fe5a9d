package com.syrorio.shelp.tech.admin.subsections.technicians;

import javax.swing.Icon;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * Asks for one IP address entry (plain, CIDR or wildcard form). The entry is returned as typed;
 * checking it is left to the caller.
 */
public class IPAddressGlassDialog {
	private final String title;
	private final String message;
	private final String okText;
	private final Icon icon;
	private String ipAddress = null;

	public IPAddressGlassDialog(String title, String message, String okText, Icon icon) {
		this.title = title;
		this.message = message;
		this.okText = okText;
		this.icon = icon;
	}

	/**
	 * Returns once the dialog is closed.
	 */
	public void showDialog(RootPaneContainer rootPane) {
		ipAddress = SHGlassOptionPane.showInputDialog(rootPane, message, title, icon, okText, "");
	}

	/**
	 * The entered text, or null when the dialog was cancelled.
	 */
	public String getIpAddress() {
		return ipAddress;
	}
}
