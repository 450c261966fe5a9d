/*
 * Group-access profile editor with two tabs: a general tab holding the machine-group tree and the
 * user accounts, and a restrictions tab with tech-console, session and monitoring limits. The five
 * panels built in getTabs share one ProfileAccountsConfig. Loading a profile rebuilds the tabs,
 * passes the profile to each panel, defaults the enabled launch property and saves the profile
 * through the listener.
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
import com.syrorio.shelp.tech.appprofile.TechConsoleRestrictionsPanel;
import com.syrorio.shelp.tech.appprofile.TechGroupsPanel;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.components.StrippedContentPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class GroupAccessProfileUI extends AbstractProfileUI {
	private TechGroupsPanel groupsPanel;
	private ProfileAccountsPanel accountsPanel;
	private GroupPermissionsPanel groupPermissionsPanel;
	private MonitoringPermissionsPanel monitoringPermissionsPanel;
	private TechConsoleRestrictionsPanel techConsoleRestrictionsPanel;
	
	public GroupAccessProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc,TechClient client) {
		super(appProfile, uiListener, rpc, client);
	}
	
	@Override
	public AppProfileTab[] getTabs() {
		// A fresh config is built each time the tabs are built; the groups panel waits for its
		// ready signal before enabling editing.
		ProfileAccountsConfig pconfig=new ProfileAccountsConfig(TechServerConfig.INSTANCE);
		this.accountsPanel = new ProfileAccountsPanel(this.rpc, client, getAppProfile(), pconfig);
		this.groupsPanel = new TechGroupsPanel(client, pconfig);
		this.groupPermissionsPanel = new GroupPermissionsPanel(this.rpc, client, getAppProfile(), pconfig);
		this.monitoringPermissionsPanel = new MonitoringPermissionsPanel(rpc, client, getAppProfile(), pconfig);
		this.techConsoleRestrictionsPanel = new TechConsoleRestrictionsPanel(rpc, client, getAppProfile(), pconfig);
		
		GbPanel generalPanel = new GbPanel();
		StrippedContentPanel contentPanel = new SHStrippedContentPanel(generalPanel,false);
		contentPanel.addContent(groupsPanel.getRootComponent(), Language.get("MACHINE_GROUPS"));
		contentPanel.addContent(accountsPanel, Language.get("USER_ACCOUNTS"));
		contentPanel.addVerticalFiller();
		contentPanel.setBackgroundColours();

		ArrayList<JComponent> buttons=new ArrayList<JComponent>();
		buttons.addAll(groupsPanel.getButtons());
		buttons.addAll(accountsPanel.getButtons());
		// Buttons from both general-tab panels are sized to the widest one so they line up.
		SwingUtil.setSizesToWidest(buttons);
				
		GbPanel restrictionsPanel = new GbPanel();
		StrippedContentPanel contentPanel2 = new SHStrippedContentPanel(restrictionsPanel, false);
		contentPanel2.addContent(techConsoleRestrictionsPanel, Language.get("GROUP_PROFILE_TC_REST"));
		contentPanel2.addContent(groupPermissionsPanel, Language.get("SESSION_RESTRICTIONS"));
		contentPanel2.addContent(monitoringPermissionsPanel,Language.get("MONITORING_RESTRICTIONS"));
		
		contentPanel2.addVerticalFiller();
		contentPanel2.setBackgroundColours();

		return new AppProfileTab[]{
					new AppProfileTab(Language.get("GROUP_PROFILE_TAB_GENERAL"), ImageLoader.getImageIcon("images/svg/users/group.svg,16"), generalPanel),
					new AppProfileTab(Language.get("GROUP_PROFILE_TAB_RESTRICTIONS"), ImageLoader.getImageIcon("images/svg/computing/sliders.svg,16"), restrictionsPanel)
				};
	}
	@Override
	public void loadFromProfile(AppProfile appProfile) {
		// The panel fields are reassigned by this rebuild, so the profile below goes into freshly
		// built panels.
		resetTabs();
		this.accountsPanel.loadFromProfile(appProfile);
		this.groupsPanel.loadFromProfile(appProfile);
		this.groupPermissionsPanel.loadFromProfile(appProfile);
		this.monitoringPermissionsPanel.loadFromProfile(appProfile);
		this.techConsoleRestrictionsPanel.loadFromProfile(appProfile);

		
		Properties launchProperties=appProfile.getLaunchProperties();
		// Missing properties start empty; an existing ENABLED value, whether true or false, is
		// left as it is.
		if (launchProperties==null) launchProperties=new Properties();
		if (launchProperties.getProperty(GroupAccessKeyset.ENABLED)==null) {
			launchProperties.setProperty(GroupAccessKeyset.ENABLED, "true");
			appProfile.setLaunchProperties(launchProperties);
		}

		// Saves on every load, including the one from the constructor, even when nothing changed.
		uiListener.save(appProfile);
	}

}
