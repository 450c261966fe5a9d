/*
 * Edits a profile whose only settings are its user accounts, shown as one page without tabs.
 * getTabs builds a new accounts panel on each call. loadFromProfile rebuilds that panel through
 * resetTabs, fills it from the profile, sets the present keyset's ENABLED launch property to
 * "true" and saves through the listener.
 */
package com.syrorio.shelp.tech.appprofile.ui;

import com.syrorio.profiles.keysets.PresentKeyset;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.appprofile.ProfileAccountsConfig;
import com.syrorio.shelp.tech.appprofile.ProfileAccountsPanel;
import com.syrorio.shelp.tech.appprofile.ProfileUIListener;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.util.Properties;

import javax.swing.RootPaneContainer;

import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class PresentOnlyProfileUI extends AbstractProfileUI {

	ProfileAccountsPanel pap;
	
	public PresentOnlyProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
		super(appProfile, uiListener, rpc, client);
		// This check runs after the base constructor has already called getTabs and
		// loadFromProfile, so a null client has by then been passed to the accounts panel.
		if (client==null) System.out.println("[PresentOnlyProfileUI] Created with NULL techClient!");
	}

	@Override
	public AppProfileTab[] getTabs() {
		ProfileAccountsConfig pconfig = new ProfileAccountsConfig(TechServerConfig.INSTANCE);
		pap = new ProfileAccountsPanel(rpc, client, getAppProfile(), pconfig);

		GbPanel main = new GbPanel();
		StrippedContentPanel contentPanel = new StrippedContentPanel(main, false);
		contentPanel.addContent(pap, Language.get("USER_ACCOUNTS"));
		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours();

		return new AppProfileTab[] {
			new AppProfileTab (
				"Basic",
				ImageLoader.getImageIcon("images/svg/general/gear.svg,16"), 
				main
			)
		};
	}

	@Override
	public void loadFromProfile(AppProfile appProfile) {
		resetTabs();
		pap.loadFromProfile(appProfile);
		// On each load the profile's launch properties are set to this single-key set.
		Properties props = new Properties();
		props.setProperty(PresentKeyset.ENABLED, "true");
		appProfile.setLaunchProperties(props);
		
		uiListener.save(appProfile);
		
	}
}
