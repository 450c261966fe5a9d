/*
 * Present-only profile editor with a single Basic tab holding the user-account panel, which the
 * base class shows without a tab strip. Each load rebuilds that panel, loads the profile into it,
 * sets the enabled launch property and saves through the listener.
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
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.util.Properties;

import javax.swing.RootPaneContainer;

import utils.swing.components.StrippedContentPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class PresentOnlyProfileUI extends AbstractProfileUI {
	ProfileAccountsPanel pap;
	public PresentOnlyProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
		super(appProfile, uiListener, rpc, client);
		// By this point the super constructor has already built the panel and loaded the profile
		// using this client.
		if (client == null)
				System.out.println("[PresentOnlyProfileUI] Created with NULL techClient!");
	}
	@Override
	public AppProfileTab[] getTabs() {
		ProfileAccountsConfig pconfig=new ProfileAccountsConfig(TechServerConfig.INSTANCE);
		pap = new ProfileAccountsPanel(rpc,client, getAppProfile(), pconfig);
		GbPanel main=new GbPanel();
		StrippedContentPanel cf=new SHStrippedContentPanel(main,false);
		cf.addContent(pap, Language.get("USER_ACCOUNTS"));
		
		cf.addVerticalFiller();
		cf.setBackgroundColours();
		return new AppProfileTab[]{
			new AbstractProfileUI.AppProfileTab("Basic", ImageLoader.getImageIcon("images/svg/general/gear.svg,16"), main)
		};
	}
	@Override
	public void loadFromProfile(AppProfile appProfile) {
		resetTabs();
		this.pap.loadFromProfile(appProfile);
		// A new Properties object replaces all launch properties the profile had, so ENABLED=true
		// is the only one left.
		Properties props=new Properties();
		props.setProperty(PresentKeyset.ENABLED, "true");
		appProfile.setLaunchProperties(props);
		uiListener.save(appProfile);
	}
}
