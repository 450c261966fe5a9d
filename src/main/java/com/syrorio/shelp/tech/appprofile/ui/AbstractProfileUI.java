/*
 * Builds a Swing panel for editing one application profile, with subclasses supplying the tabs and
 * the loading logic. The constructor stores the profile, listener, window and client, then calls
 * resetTabs, which asks getTabs for fresh tab components, and then the subclass loadFromProfile.
 * Both calls run inside this constructor, so subclass fields assigned by getTabs must have no
 * initializers. Those initializers would run after this constructor returns and overwrite the
 * values.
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

	//Populates the UI from the given profile
	public abstract void loadFromProfile(AppProfile appProfile);

	//And the actual tabs to create the UI
	public abstract AppProfileTab[] getTabs();
	
	//Storage class for tab details
	public static class AppProfileTab {
		private JComponent tab;
		private Icon icon;
		private String name;

		public AppProfileTab(String name, Icon icon, JComponent tab) { 
			this.name=name; this.icon = icon; this.tab = tab; 
		}
		public JComponent getTab() { return tab; }
		public Icon getIcon() { return icon; }
		public String getName() { return name; }
	}
	
	private JPanel rootComponent = new JPanel(new BorderLayout());
	private SimpleTabbedPanel tabs = new SimpleTabbedPanel();
	protected ProfileUIListener uiListener;
	protected AppProfile appProfile;
	public TechClient client;
	public RootPaneContainer rpc;

	public AppProfile getAppProfile() {
		return appProfile;
	}

	public TechClient getTechClient() {
		return this.client;
	}

	public AbstractProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
		this.uiListener = uiListener;
		this.appProfile = appProfile;
		this.client = client;
		this.rpc = rpc;
		resetTabs();
		loadFromProfile(appProfile);
	}

	/**
	 * Rebuilds the content on each call. More than one tab goes into a new tabbed panel, which
	 * keeps the previously selected index when the old panel held more than one tab. A single tab
	 * is placed directly, with no tab strip. getTabs must return at least one tab, because
	 * tabConfig[0] is read otherwise.
	 */
	protected void resetTabs() {
		rootComponent.removeAll();
		int selectedIndex = 0;
		if ((tabs != null) && (tabs.getTabCount() > 1)) {
			selectedIndex = tabs.getSelectedIndex();
			System.out.println("Selected Index " + selectedIndex);
		}
		tabs = new SimpleTabbedPanel();
		tabs.setTitleFont(SHStyle.normalFont);

		AppProfileTab[] tabConfig = getTabs();
		if (tabConfig.length>1) {
			rootComponent.add(tabs.getRootComponent(), BorderLayout.CENTER);
			for (AppProfileTab it : tabConfig) {
				tabs.addTab (it.name, it.icon, it.tab);
			}
			try {
				tabs.setSelectedIndex(selectedIndex);
			} catch (Exception x) {}
		}
		else rootComponent.add(tabConfig[0].tab, BorderLayout.CENTER);
	}
	
	public Component getRootComponent() {
		return rootComponent;
	}
	
	public boolean isForAppType(ProfileType type) {
		return appProfile.getType().equals(type);
	}
}
