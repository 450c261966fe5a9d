/*
 * Lets an admin choose whether the server's default page redirects to the welcome page, stored in
 * config.redirectDefaultToWelcomePage. loadFrom and saveTo map that flag to the two combo entries
 * in both directions. Each selection change is passed to a ValidationKeyListener built around this
 * page, whose checkEnabled does nothing.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanelWrapper;

public class AdminWelcomePage extends SubSection implements ValidationKeyListener.ValidationInterface
{
	
	/**
	 * Entry order carries the meaning: index 0 means redirect to the welcome page, index 1 means
	 * do not.
	 */
	private JComboBox welcomeBox;  

	ValidationKeyListener checkBoxListener = new ValidationKeyListener(this);

	@Override protected void initUI() 
	{
		JLabel welcomeLabel = new JLabel(Language.get("ADMIN_WELCOME_SHOW")); 
		
		welcomeBox = new JComboBox(new String[] { Language.get("ADMIN_WELCOME_SHOW_WELCOME"), Language.get("ADMIN_WELCOME_SHOW_CUSTOMER") }); 
		welcomeBox.addActionListener(checkBoxListener); 
		
		GbPanelWrapper welcomeWrapper = new GbPanelWrapper(rootComponent, new ScaledInsets(1, 3, 3, 3));  
		welcomeWrapper.add(welcomeLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE); 
		welcomeWrapper.add(welcomeBox,  1,  0,  1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 3, 3, 3));
	}

	@Override
	public String getTitle() {
		return Language.get("ADMIN_SERVER_WELCOME");
	}

	@Override public void loadFrom(ServerConfig config) 
	{
		// True selects index 0 and false selects index 1; this must run after initUI has built
		// welcomeBox.
		if (config.redirectDefaultToWelcomePage) welcomeBox.setSelectedIndex(0); 
		else welcomeBox.setSelectedIndex(1); 
	}

	@Override public void saveTo(ServerConfig config)
	{
		// Any index other than 0, including -1 when nothing is selected, stores false.
		if (welcomeBox.getSelectedIndex() == 0)
		{
			config.redirectDefaultToWelcomePage = true; 
		}
		else
		{
			config.redirectDefaultToWelcomePage = false; 
		}
	}

	@Override
	public void checkEnabled() {
		
	}
}
