/*
 * Builds a two-tab editor for a group access profile: a general tab with machine groups and user
 * accounts, and a restrictions tab with console, session and monitoring limits. Each call to
 * getTabs creates fresh panels that share one accounts config. loadFromProfile first rebuilds the
 * tabs through resetTabs, then loads each new panel from the profile. It then fills in default
 * launch settings where they are absent and hands the profile to the listener's save on every
 * load, including the load made during construction.
 */
package com.syrorio.shelp.tech.appprofile.ui;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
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

/**********************************************************************************************************************
* Configures the GA profile - so expect a bunch of tabs
*
************************************************************************************************************************/

public class GroupAccessProfileUI extends AbstractProfileUI {
    
    /**
     * These panel fields are replaced on every getTabs call, and loadFromProfile relies on them
     * pointing at the panels just placed in the view.
     */
    private TechGroupsPanel groupsPanel;
    private ProfileAccountsPanel accountsPanel;
    private GroupPermissionsPanel groupPermissionsPanel;
    private MonitoringPermissionsPanel monitoringPermissionsPanel;   
    private TechConsoleRestrictionsPanel techConsoleRestrictionsPanel;
    
    public GroupAccessProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
        super(appProfile, uiListener, rpc, client);
    }
    
    @Override
    public AppProfileTab[] getTabs() {
        
        // One config object is shared by all five panels built below.
        ProfileAccountsConfig pconfig = new ProfileAccountsConfig(TechServerConfig.INSTANCE);
        
        accountsPanel = new ProfileAccountsPanel(rpc, client, getAppProfile(),  pconfig);
        groupsPanel = new TechGroupsPanel(client, pconfig);
        groupPermissionsPanel = new GroupPermissionsPanel(rpc, client, getAppProfile(),  pconfig);
        monitoringPermissionsPanel = new MonitoringPermissionsPanel(rpc, client, getAppProfile(),  pconfig);
        techConsoleRestrictionsPanel = new TechConsoleRestrictionsPanel(rpc, client, getAppProfile(),  pconfig);
        
        GbPanel generalPanel = new GbPanel();
        StrippedContentPanel contentPanel = new SHStrippedContentPanel(generalPanel,false);
        contentPanel.addContent(groupsPanel.getRootComponent(), Language.get("MACHINE_GROUPS"));
        contentPanel.addContent(accountsPanel, Language.get("USER_ACCOUNTS"));
        contentPanel.addVerticalFiller();
        contentPanel.setBackgroundColours();
        
        //Make all buttons the same size.
        ArrayList<JComponent> buttons = new ArrayList<>();
        // The button lists from both general-tab panels are pooled so setSizesToWidest gives them
        // one common width.
        buttons.addAll( groupsPanel.getButtons());
        buttons.addAll( accountsPanel.getButtons());
        
        SwingUtil.setSizesToWidest(buttons);
        
        GbPanel restrictionsPanel = new GbPanel();
        StrippedContentPanel restrictionsContentPanel = new SHStrippedContentPanel(restrictionsPanel,false);
        restrictionsContentPanel.addContent(techConsoleRestrictionsPanel, Language.get("GROUP_PROFILE_TC_REST"));
        restrictionsContentPanel.addContent(groupPermissionsPanel, Language.get("SESSION_RESTRICTIONS"));
        restrictionsContentPanel.addContent(monitoringPermissionsPanel, Language.get("MONITORING_RESTRICTIONS"));
        restrictionsContentPanel.addVerticalFiller();
        restrictionsContentPanel.setBackgroundColours();
        
        // Two entries, so resetTabs shows a tab strip and keeps the selected tab across reloads.
        return new AppProfileTab[]{new AppProfileTab(Language.get("GROUP_PROFILE_TAB_GENERAL"), ImageLoader.getImageIcon(TechnicianIcons.PROFILE_TECHS), generalPanel),
                new AppProfileTab(Language.get("GROUP_PROFILE_TAB_RESTRICTIONS"), ImageLoader.getImageIcon(TechnicianIcons.PROFILE_SETTINGS), restrictionsPanel)};
    }
    
    @Override
    public void loadFromProfile(AppProfile appProfile) {
        
        // Must come before the panel loads, because resetTabs calls getTabs, which creates the
        // panels loaded below. During construction this is the second rebuild, after the one in
        // the base constructor.
        resetTabs();
        accountsPanel.loadFromProfile(appProfile);
        groupsPanel.loadFromProfile(appProfile);
        groupPermissionsPanel.loadFromProfile(appProfile);
        monitoringPermissionsPanel.loadFromProfile(appProfile);
        techConsoleRestrictionsPanel.loadFromProfile(appProfile);
        
        Properties launchProperties = appProfile.getLaunchProperties();

        // A profile with no launch properties gets an empty set, which then receives both defaults
        // below.
        if (launchProperties == null) {
            launchProperties = new Properties();
        }

        // Defaults are written only for missing keys, so values already in the profile are kept;
        // for example, an existing ENABLED of false stays false.
        if (launchProperties.getProperty(GroupAccessKeyset.ENABLED) == null) {
            launchProperties.setProperty(GroupAccessKeyset.ENABLED, "true");
            // setLaunchProperties is called only when a default was added.
            appProfile.setLaunchProperties(launchProperties);
        }

        if (launchProperties.getProperty(GroupAccessKeyset.CONNECT_TO_ANY_AVAILABLE) == null) {
            launchProperties.setProperty(GroupAccessKeyset.CONNECT_TO_ANY_AVAILABLE, "false");
            appProfile.setLaunchProperties(launchProperties);
        }

        // Saves on every load, even when no default was added.
        uiListener.save(appProfile);
    }
    
    

}
