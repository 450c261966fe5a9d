/*
 * Shows four server feature switches (remote support, remote access, presentation and mobile
 * access), each bound to one boolean in ServerConfig. loadFrom copies the flags into the
 * checkboxes, and saveTo copies them back only for boxes that are currently enabled. Every
 * checkbox reports clicks through one shared ValidationKeyListener, which calls back into this
 * class. The presentation box is created, loaded and saved in every case, but is placed on screen
 * only when OemBranding.OEM_IS_SH is set.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;

public class AdminFeatures extends SubSection implements ValidationKeyListener.ValidationInterface {

	private JCheckBox remoteAccessBox;
	private JCheckBox remoteSupportBox;
	private JCheckBox presentationBox;
	private JCheckBox mobileAccessBox;
	
	/**
	 * Registered as the action listener of all four checkboxes; it receives this instance as its
	 * ValidationInterface.
	 */
	ValidationKeyListener checkBoxListener = new ValidationKeyListener(this);
	
	protected void initUI() {
		GridBagLayout gbl = new GridBagLayout();
		rootComponent.setLayout(gbl);
		
		JWrapLabel descriptionLabel = new JWrapLabel("<html>"+Language.get("ADMIN_SERVER_FEATURES_DESC")+"</html>");
		remoteAccessBox = new JCheckBox(Language.get("ADMIN_FEATURE_ACCESS"));
		remoteSupportBox = new JCheckBox(Language.get("ADMIN_FEATURE_SUPPORT"));
		presentationBox = new JCheckBox(Language.get("ADMIN_FEATURE_PRESENTATION"));
		mobileAccessBox = new JCheckBox(Language.get("ADMIN_FEATURE_MOBILE"));
		
		remoteAccessBox.addActionListener(checkBoxListener);
		remoteSupportBox.addActionListener(checkBoxListener);
		presentationBox.addActionListener(checkBoxListener);
		mobileAccessBox.addActionListener(checkBoxListener);
		
		int Y=0;
		// Spans both columns, above the two-column grid of checkboxes.
		gbl.setConstraints(descriptionLabel,	new GridBagConstraints(0,Y++,	2,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0), 0,0));
		rootComponent.add(descriptionLabel);
		
		gbl.setConstraints(remoteSupportBox,		new GridBagConstraints(0,Y,	1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0), 0,0));
		rootComponent.add(remoteSupportBox);
		gbl.setConstraints(remoteAccessBox,	new GridBagConstraints(1,Y++,	1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0), 0,0));
		rootComponent.add(remoteAccessBox);
		
		// When this flag is off, column 0 of the second checkbox row stays empty, because the
		// mobile box is still placed in column 1 of that row.
		if (OemBranding.OEM_IS_SH) {
			gbl.setConstraints(presentationBox,		new GridBagConstraints(0,Y,		1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0), 0,0));
			rootComponent.add(presentationBox);
		}
		gbl.setConstraints(mobileAccessBox,				new GridBagConstraints(1,Y++,	1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,5,0), 0,0));
		rootComponent.add(mobileAccessBox);
	}

	public String getTitle() {
		return Language.get("ADMIN_CORE_FEATURES");
	}

	public void loadFrom(ServerConfig config) {
		remoteAccessBox.setSelected(config.enabledRemoteAccess);
		remoteSupportBox.setSelected(config.enabledRemoteSupport);
		presentationBox.setSelected(config.enabledPresentation);
		mobileAccessBox.setSelected(config.enabledMobileAccess);
	}

	public void saveTo(ServerConfig config) {
		// A disabled box leaves its config value unchanged instead of writing its shown state.
		if (remoteSupportBox.isEnabled()) config.enabledRemoteSupport = remoteSupportBox.isSelected();
		if (remoteAccessBox.isEnabled()) config.enabledRemoteAccess = remoteAccessBox.isSelected();
		if (presentationBox.isEnabled()) config.enabledPresentation = presentationBox.isSelected();
		if (mobileAccessBox.isEnabled()) config.enabledMobileAccess = mobileAccessBox.isSelected();
	}
	
	public void checkEnabled() {
		
	}
}
