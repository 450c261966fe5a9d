/*
 * Edits a group access profile on one page that stacks machine groups, user accounts, session
 * restrictions and monitoring restrictions. getTabs creates four new panels that share one
 * ProfileAccountsConfig and returns them as a single tab, so the base class shows the page without
 * a tab strip. loadFromProfile rebuilds those panels, fills each from the profile, marks group
 * access enabled in the launch properties and saves through the listener.
 */
package com.syrorio.shelp.tech.appprofile.ui;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.appprofile.GroupPermissionsPanel;
import com.syrorio.shelp.tech.appprofile.MonitoringPermissionsPanel;
import com.syrorio.shelp.tech.appprofile.ProfileAccountsConfig;
import com.syrorio.shelp.tech.appprofile.ProfileAccountsPanel;
import com.syrorio.shelp.tech.appprofile.ProfileUIListener;
import com.syrorio.shelp.tech.appprofile.TechGroupsPanel;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class GroupAccessProfileUI extends AbstractProfileUI {

	private TechGroupsPanel groupsPanel;
	private ProfileAccountsPanel accountsPanel;
	private GroupPermissionsPanel groupPermissionsPanel;
	private MonitoringPermissionsPanel monitoringPermissionsPanel;
	
	public GroupAccessProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
		super(appProfile, uiListener, rpc, client);
	}

	@Override
	public AppProfileTab[] getTabs() {
		
		//First Tab - just the basic configuration
		ProfileAccountsConfig pconfig = new ProfileAccountsConfig(TechServerConfig.INSTANCE);
		accountsPanel = new ProfileAccountsPanel(rpc, client, getAppProfile(), pconfig);
		groupsPanel = new TechGroupsPanel(client, pconfig);
		groupPermissionsPanel = new GroupPermissionsPanel(rpc, client, getAppProfile(), pconfig);
		monitoringPermissionsPanel = new MonitoringPermissionsPanel(rpc, client, getAppProfile(), pconfig);
		GbPanel main = new GbPanel();
		StrippedContentPanel contentPanel = new StrippedContentPanel(main, false);
		contentPanel.addContent(groupsPanel.getRootComponent(), Language.get("MACHINE_GROUPS"));
		contentPanel.addContent(accountsPanel, Language.get("USER_ACCOUNTS"));
		contentPanel.addContent(groupPermissionsPanel, Language.get("SESSION_RESTRICTIONS"));
		contentPanel.addContent(monitoringPermissionsPanel, Language.get("MONITORING_RESTRICTIONS"));
		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours();

		//Resize all the buttons
		ArrayList<JComponent> buttons = new ArrayList<JComponent>();
		buttons.addAll(groupsPanel.getButtons());
		buttons.addAll(accountsPanel.getButtons());
		SwingUtil.setSizesToWidest(buttons);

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
		// resetTabs must come first, because it calls getTabs, which replaces all four panel
		// fields; loading before it would fill panels that are then thrown away. During
		// construction the panels are therefore built twice: once by the base constructor's
		// resetTabs and once here.
		resetTabs();
		accountsPanel.loadFromProfile(appProfile);
		groupsPanel.loadFromProfile(appProfile);
		groupPermissionsPanel.loadFromProfile(appProfile);
		monitoringPermissionsPanel.loadFromProfile(appProfile);

		// The launch properties become a set holding only the ENABLED key set to "true". The
		// profile is then handed to the listener to save on every load, including the load made by
		// the constructor.
		Properties props = new Properties();
		props.setProperty(GroupAccessKeyset.ENABLED, "true");
		appProfile.setLaunchProperties(props);
		
		uiListener.save(appProfile);
	}

}
