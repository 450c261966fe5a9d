/*
 * Holds one app profile and builds its editing view from tabs that a subclass supplies. The
 * constructor stores the profile, listener, window and client, then calls resetTabs and
 * loadFromProfile, and both reach subclass overrides before the subclass constructor body runs.
 * resetTabs refills the root panel each time: several tabs go into a tabbed panel, and a single
 * tab is placed directly.
 */
package com.syrorio.shelp.tech.appprofile.ui;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.profiles.model.ProfileType;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.ProfileUIListener;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.components.SimpleTabbedPanel;
import utils.swing.customlaf.SHStyle;

public abstract class AbstractProfileUI {
    
    //Bunch of tabs plus have the profile
    private JPanel rootComponent = new JPanel(new BorderLayout());
    private SimpleTabbedPanel tabs = new SimpleTabbedPanel();
    protected ProfileUIListener uiListener;
    protected AppProfile appProfile;
    public TechClient client;
    public RootPaneContainer rpc;
	
    public static class AppProfileTab {
        private JComponent tab;
        private Icon icon;
        private String name;
        public AppProfileTab(String name, Icon icon, JComponent tab){
            this.name = name;
            this.icon = icon;
            this.tab = tab;
        }
    }
    
    public abstract AppProfileTab[] getTabs();
    public abstract void loadFromProfile(AppProfile appProfile);

    public AppProfile getAppProfile() {
        return appProfile;
    }
    
    public AbstractProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client){
        this.uiListener = uiListener;
        this.appProfile = appProfile;
        this.client = client;
        this.rpc = rpc;
        // The overrides reached from here run before the subclass constructor body, so they can
        // rely only on the fields set just above.
        resetTabs();
        loadFromProfile(appProfile);
    }
	
    protected void resetTabs(){
        rootComponent.removeAll();
        int selectedIndex = 0;
        //This may be a profile changing ie. keyset changing
        if (tabs != null && tabs.getTabCount() > 1){
            selectedIndex = tabs.getSelectedIndex(); 
        }
        tabs = new SimpleTabbedPanel();
        tabs.setTitleFont(SHStyle.normalFont);
        AppProfileTab[] tabConfig = getTabs();
        // getTabs must return at least one tab, since the else branch reads element 0.
        if (tabConfig.length > 1){
            rootComponent.add(tabs.getRootComponent(), BorderLayout.CENTER);
            for (AppProfileTab tab: tabConfig){
                tabs.addTab(tab.name, tab.icon, tab.tab);
            }
            // If the new layout has fewer tabs than the saved index, this call fails and the
            // default selection stays.
            try {
                tabs.setSelectedIndex(selectedIndex);
            } catch (Exception x) {
                //The previous index may not exist in the new tabs
            }
        } else {
            rootComponent.add(tabConfig[0].tab, BorderLayout.CENTER);
        }
    }
	
    public Component getRootComponent() {
        return this.rootComponent;
    }
	
    public boolean isForAppType(ProfileType type){
        return this.appProfile.getType().equals(type);
    }
}
