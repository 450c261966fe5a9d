/*
 * Lets the admin change the server administrator password. loadFrom takes the LazyPassword from
 * the ServerConfig, and the button opens PasswordDialog with the current decrypted password. An
 * accepted dialog replaces the held password, and saveTo writes it back to the config. Every time
 * the dialog closes, the pane requests an immediate save and reports its validity.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.PasswordDialog;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminPassword extends SubSection implements ActionListener {
	JButton passwordButton;

	/**
	 * Used only until loadFrom replaces it with the config's password.
	 */
	private LazyPassword serverPassword = new LazyPassword("password");

	@Override
	public String getTitle() {
		return Language.get("ADMIN_PASSWORD_TITLE");
	}

	@Override
	public void loadFrom(ServerConfig config) {
		this.serverPassword = config.serverPassword;
	}

	@Override
	public void saveTo(ServerConfig config) {
		config.serverPassword = serverPassword;
	}

	@Override
	public boolean insertDefaultPadding() {
		return true;
	}
	
	@Override
	public void initUI() {
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("QUANEVIK_ADMIN_PASSWORD") + " " + Language.get("ADMIN_PASSWORD_DESC") + "</html>");
		passwordButton = new JButton(Language.get("ADMIN_PASSWORD_RESET"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		passwordButton.addActionListener(this);
		wrapper.add(descriptionLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(30, 150, 20, 150));
		wrapper.add(passwordButton, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(passwordButton)) {
			// The old password is asked for only when the current one is not the default, as
			// judged by ServerConfig.isDefaultPassword.
			boolean requireOldPassword = true;
			if (ServerConfig.isDefaultPassword(serverPassword)) {
				requireOldPassword = false;
			}
			PasswordDialog dialog = new PasswordDialog(SwingUtil.getRootPaneContainer(getRootComponent()), 500, 200, true, true, false, requireOldPassword, OemBranding.OEM_ADMIN_USERNAME, serverPassword.getDecryptedPassword());
			if (dialog.isOK()) {
				// The new password is built from the characters the dialog returns.
				serverPassword = new LazyPassword(new String(dialog.newPassword));
			}
			// Runs whether or not the dialog was accepted.
			saveListener.requestImmediateSave();
			contentChanged(checkIfValid());
		}
	}
}
