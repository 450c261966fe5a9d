/*
 * Lets an administrator replace the server's admin password. The password is kept as a
 * LazyHashPassword that loadFrom reads and saveTo writes back. A button opens PasswordDialog,
 * which asks for the old password only when the stored one is the default. A successful change
 * updates the hash and asks for an immediate save. The plain new password is kept so that, when
 * the server sends back a new config, the logged-in admin's own credentials can be updated to
 * match.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.ServerConfigMismatchHandler;
import com.syrorio.shelp.tech.TechServerConfigListener;
import com.syrorio.shelp.tech.admin.PasswordDialog;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminPassword extends SubSection implements TechServerConfigListener, ActionListener
{
	private JButton			passwordButton;
	
	/**
	 * Holds a freshly hashed value until loadFrom replaces it with the server's hash.
	 */
	private LazyHashPassword serverPassword = LazyHashPassword.createWithNewPassword("password");
	
	/**
	 * The plain password from the last accepted dialog, or null when the last dialog was
	 * cancelled; loadedNewConfig reads it.
	 */
	private String modifiedAdminPassword;
	
	public void setTechClient(TechClient client)
	{
		super.setTechClient(client);
		
		// Registration is needed so loadedNewConfig runs when the saved config comes back.
		client.addNewServerConfigListener(this);
	}
	
	public String getTitle()
	{
		return Language.get("ADMIN_PASSWORD_TITLE");
	}

	@Override
	public void loadFrom(ServerConfig config)
	{
		this.serverPassword = config.serverHashPassword;
	}

	@Override
	public void saveTo(ServerConfig config)
	{
		config.serverHashPassword = this.serverPassword;
	}

	@Override
	public void initUI()
	{
		GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("QUANEVIK_ADMIN_PASSWORD") + " " + Language.get("ADMIN_PASSWORD_DESC") + "</html>");

		
		passwordButton = new JButton(Language.get("ADMIN_PASSWORD_RESET"), ImageLoader.getImageIcon(TechnicianIcons.ADMIN_PASSWORD));
		passwordButton.addActionListener(this);
	
		wrapper.add(descriptionLabel,	0,0,1,1,1,1,GridBagConstraints.WEST,		GridBagConstraints.BOTH,new ScaledInsets(30, 150, 20, 150));
		wrapper.add(passwordButton,		0,1,1,1,1,1,GridBagConstraints.CENTER,		GridBagConstraints.NONE,new ScaledInsets(0, 0, 0, 0));
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(passwordButton))
		{
			boolean requireOldPassword = true;
			
			// When the stored hash is the default, the dialog skips the old-password check.
			if (ServerConfig.isDefaultPassword(serverPassword))
				requireOldPassword = false;
			
			PasswordDialog dialog = new PasswordDialog(SwingUtil.getRootPaneContainer(getRootComponent()), 
					requireOldPassword, OemBranding.OEM_ADMIN_USERNAME, new PasswordDialog.HashPasswordValidator(serverPassword), true);
			
			if(dialog.isOK())
			{
				modifiedAdminPassword = new String(dialog.getSetPassword());
				serverPassword = LazyHashPassword.createWithNewPassword(modifiedAdminPassword);
			}
			else
			{
				modifiedAdminPassword = null;
			}
			
			// The save is requested after both OK and cancel, and then the validity state is
			// reported.
			saveListener.requestImmediateSave();
			contentChanged(checkIfValid());
		}
	}
	
	/**
	 * When the current user is the admin user itself, its stored credentials get the new password;
	 * otherwise later authentication would still use the old one.
	 */
	@Override
	public void loadedNewConfig(ServerConfig config)
	{
		if (techClient.getTechUser().isQuaneVikAdminUserSpecifically())
		{
			// update password as well...
			if (modifiedAdminPassword != null)
				techClient.getTechCredentials().setPassword(modifiedAdminPassword);
		}
	}

	@Override
	public void serverConfigFetched()
	{
	}

	@Override
	public void localServerConfigChanged(String sourceID)
	{
	}

	@Override
	public ServerConfigMismatchHandler configMismatch(String desc)
	{
		// Returns a fixed handler built with both flags false.
		return new ServerConfigMismatchHandler(false,false);
	}

	@Override
	public void configMismatchHandled()
	{
	}
	
	@Override
	public void failedToBind(String[] failedBinds)
	{
	}
}
