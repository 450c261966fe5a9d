/*
 * Lets the admin change the server's admin password. The password is held as a LazyHashPassword,
 * copied from and to ServerConfig by loadFrom and saveTo, and replaced when the user confirms
 * PasswordDialog. The plain new password is also kept so that, once the tech client reports a
 * newly loaded config, the client's stored credentials can be updated to match. setTechClient
 * registers this object as the listener that receives that callback.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.LazyHashPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechServerConfig;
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

public class AdminPassword extends SubSection implements ActionListener, TechServerConfig.TechServerConfigListener
	{
	private JButton passwordButton;
	/**
	 * Until loadFrom runs, the section holds a hash of the default, which also makes
	 * actionPerformed skip the old-password prompt.
	 */
	private LazyHashPassword serverPassword=LazyHashPassword.createWithNewPassword("password"); // default "password"
	/**
	 * Plain text of the last confirmed new password, or null after a cancel; read later by
	 * loadedNewConfig.
	 */
	private String modifiedAdminPassword;
	
	public void setTechClient(TechClient techClient)
		{
		super.setTechClient(techClient);
		techClient.addNewServerConfigListener(this);
		}

	public String getTitle()
		{
		return Language.get("ADMIN_PASSWORD_TITLE");
		}

	public void loadFrom(ServerConfig config)
		{
		this.serverPassword=config.serverHashPassword;
		}

	public void saveTo(ServerConfig config)
		{
		config.serverHashPassword=serverPassword;
		}
	
	public boolean insertDefaultPadding()
		{
		return true;
		}

	public void initUI()
		{
		GbPanelWrapper wrapper=new GbPanelWrapper(rootComponent);
		JWrapLabel descriptionLabel=new JWrapLabel("<html>"+
			Language.get("QUANEVIK_ADMIN_PASSWORD")+" "+
			Language.get("ADMIN_PASSWORD_DESC")+"</html>");
		passwordButton=new JButton(Language.get("ADMIN_PASSWORD_RESET"),
		                           ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		passwordButton.addActionListener(this);
		wrapper.add(descriptionLabel,0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,
		            new ScaledInsets(30,150,20,150));
		wrapper.add(passwordButton  ,0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,
		            new ScaledInsets(0,0,0,0));
		}

	public void actionPerformed(ActionEvent e)
		{
		if (e.getSource().equals(passwordButton))
			{
			// The old password is asked for unless the current hash is the default one; the
			// validator checks any entered old password against serverPassword.
			boolean requireOldPassword=true;
			if (ServerConfig.isDefaultPassword(serverPassword))
				requireOldPassword=false;
			PasswordDialog dialog=new PasswordDialog(SwingUtil.getRootPaneContainer(getRootComponent()),
			                                         requireOldPassword,
			                                         OemBranding.OEM_ADMIN_USERNAME,
			                                         new PasswordDialog.HashPasswordValidator(serverPassword),
			                                         true);
			if (dialog.isOK())
				{
				modifiedAdminPassword=new String(dialog.getSetPassword());
				serverPassword=LazyHashPassword.createWithNewPassword(modifiedAdminPassword);
				}
			else
				{
				modifiedAdminPassword=null;
				}
			// A save is requested even when the dialog was cancelled; saveTo then writes back
			// whichever hash is current, which is unchanged on cancel.
			saveListener.requestImmediateSave();
			contentChanged(checkIfValid());
			}
		}

	public void loadedNewConfig(ServerConfig config)
		{
		// The server's password has been changed, so apply changes to the properties of the techClient.
		// This way, when the user enters the admin area, things will be consistent.
		if (techClient.getTechCredentials().isQuaneVikAdminUser() && modifiedAdminPassword!=null)
			techClient.getTechCredentials().setPassword(modifiedAdminPassword);
		}
	
	public void serverConfigFetched()
		{
		}
	
	public void localServerConfigChanged(String sourceID)
		{
		}
	
	public TechServerConfig.ServerConfigMismatchHandler configMismatch(String reason)
		{
		return new TechServerConfig.ServerConfigMismatchHandler(false,false);
		}
	
	public void configMismatchHandled()
		{
		}
	
	public void failedToBind(String[] failedAddresses)
		{
		}
	}
