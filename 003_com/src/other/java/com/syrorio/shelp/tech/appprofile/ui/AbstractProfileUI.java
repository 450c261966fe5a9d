/*
 * Base class for the profile editors: subclasses supply their tabs and load a profile, and this
 * class lays the tabs out in its root panel. The constructor calls resetTabs and then
 * loadFromProfile, which both dispatch to subclass code. So a subclass's getTabs runs before its
 * own constructor body and field initializers, and it must create its panels inside getTabs.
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
	public static class AppProfileTab {
		private JComponent tab;
		private Icon icon;
		private String name;
		public AppProfileTab(String name, Icon icon, JComponent tab) {
			this.name=name;
			this.icon=icon;
			this.tab=tab;
		}
		public JComponent getTab() {
			return tab;
		}
		public Icon getIcon() {
			return icon;
		}
		public String getName() {
			return name;
		}				
	}	
	private JPanel rootComponent=new JPanel(new BorderLayout());
	private SimpleTabbedPanel tabs=new SimpleTabbedPanel();
	protected ProfileUIListener uiListener;
	protected AppProfile appProfile;
	public TechClient client;
	public RootPaneContainer rpc;
	
	public abstract AppProfileTab[] getTabs();
	public abstract void loadFromProfile(AppProfile profile);
	public AppProfile getAppProfile() {
		return this.appProfile;
	}
	public TechClient getTechClient() {
		return this.client;
	}
	public AbstractProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
		this.uiListener=uiListener;
		this.appProfile=appProfile;
		this.client=client;
		this.rpc=rpc;
		// getTabs runs here, and the subclasses shown run it again through resetTabs in
		// loadFromProfile, so their panels are built twice during construction.
		this.resetTabs();
		loadFromProfile(appProfile);
	}
	protected void resetTabs() {
		this.rootComponent.removeAll();
		int selectedIndex=0;
		// The previous choice is kept only when the old layout had real tabs; otherwise selection
		// restarts at 0.
		if (tabs!=null && tabs.getTabCount()>1) {
			selectedIndex=this.tabs.getSelectedIndex();
		}
		tabs=new SimpleTabbedPanel();
		tabs.setTitleFont(SHStyle.normalFont);
		AppProfileTab[] tabConfig = getTabs();
		// A single tab is placed directly, with no tab strip, so tabConfig must hold at least one
		// entry.
		if (tabConfig.length>1) {
			rootComponent.add(tabs.getRootComponent(), BorderLayout.CENTER);
			for (AppProfileTab tab : tabConfig) {
				this.tabs.addTab(tab.name, tab.icon, tab.tab);
			}
			// Any failure restoring the index is ignored, leaving the new panel's own default
			// selection.
			try {
				this.tabs.setSelectedIndex(selectedIndex);
			} catch (Exception x) {}
		} else {
			rootComponent.add(tabConfig[0].tab, BorderLayout.CENTER);
		}
	}
	public Component getRootComponent() {
		return this.rootComponent;
	}
	public boolean isForAppType(ProfileType type) {
		return appProfile.getType().equals(type);
	}
}
