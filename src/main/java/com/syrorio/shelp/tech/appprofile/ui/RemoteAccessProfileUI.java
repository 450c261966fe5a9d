/*
 * Edits a remote access gateway profile by mapping its launch properties to and from three gateway
 * panels, shown as the Preferences, Security and Proxy tabs. loadFromProfile rebuilds the panels,
 * parses the properties into a SimpleGatewayConfig plus two install flags, and loads each panel
 * from that config. Key releases, dirty flags and machine list changes reported to the shared
 * SaveListener run saveToProfile. saveToProfile flattens the panels into fresh sg_* launch
 * properties, and the listener then asks uiListener to save the profile.
 */
package com.syrorio.shelp.tech.appprofile.ui;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.config.panels.SGChangeListener;
import com.syrorio.sgateway.config.panels.SGProxyPanel;
import com.syrorio.sgateway.config.panels.SGSecurityPanel;
import com.syrorio.sgateway.config.panels.SGServersPanel;
import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.ProfileUIListener;

import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.RootPaneContainer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import utils.swing.SwingUtil;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;

public class RemoteAccessProfileUI extends AbstractProfileUI {

	SGServersPanel serverTab;
	SGProxyPanel proxyTab;
	SGSecurityPanel securityTab;

	
	/**
	 * One instance is shared by all three panels. While ignoreEvents is true, key releases, dirty
	 * flags and machine list changes are dropped instead of saved; pickGroup is not gated by the
	 * flag.
	 */
	class SaveListener implements SGChangeListener {
		boolean ignoreEvents=false;
		
		@Override
		public void keyTyped(KeyEvent e) {
			
		}

		@Override
		public void keyPressed(KeyEvent e) {
			
		}

		@Override
		public void keyReleased(KeyEvent e) {
			if (ignoreEvents) return; 

			saveToProfile();
			uiListener.save(appProfile);
		}

		@Override
		public void setDirty(boolean dirty) {
			if (ignoreEvents) return; 
			
			//Just save from here
			saveToProfile();
			uiListener.save(appProfile);
		}

		@Override
		public void machineListChanged() {
			if (ignoreEvents) return; 
			
			saveToProfile();
			uiListener.save(appProfile);
		}

		@Override
		public void switchServiceState() {
		}

		@Override
		public void setProxySettings() {
		}

		@Override
		public void pickGroup() {
			// The tree listener enables OK whenever a group is selected and disables it when the
			// selection becomes null. If the dialog ends with OK, the chosen group goes to the
			// servers panel and the profile is saved; otherwise nothing changes.
			String[][] groups = uiListener.getVisibleMachineGroups();
			final SimpleMachineGroupList groupTreePanel = new SimpleMachineGroupList(groups);
			final PanelGlassDialog dialog = new PanelGlassDialog 
			(
				 SwingUtil.getRootPaneContainer(getRootComponent())					//RootPaneContainer parent window,
				,Language.get("GROUP_CHOOSE_DIALOG_TITLE")								//String title,
				,300																//int panelWidth,
				,Language.get("GROUP_CHOOSE_OK")										//String okButtonText,
				,Language.get("CANCEL")											//String cancelButtonText
			);

			groupTreePanel.addTreeSelectionListener(
				 new TreeSelectionListener() {
					 @Override
					 public void valueChanged(TreeSelectionEvent e) {
						 dialog.setOkEnabled(groupTreePanel.getSelectedGroup() != null);
					 }
				 }
			);
			dialog.setContentPanel(groupTreePanel.getRootComponent());
			dialog.showDialog();
			if (dialog.isOK()) {
				String[] selectedGroup = groupTreePanel.getSelectedGroup();
				serverTab.setSelectedGroup(selectedGroup);
				saveToProfile();
				uiListener.save(appProfile);
			}
		}

		@Override
		public void setIgnoreEvents(boolean b) {
			ignoreEvents = b;
		}
		
	}

	
	public RemoteAccessProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
		super(appProfile, uiListener, rpc, client);
	}


	/**
	 * Joins the URLs with commas and no spaces, so {"a", "b"} gives "a,b"; null or an empty array
	 * gives an empty string.
	 */
	private static String getServerList(String[] urls) {
		if((urls==null) || (urls.length==0))
			return "";
	
		StringBuffer result = new StringBuffer();
		for(int i=0; i<urls.length; i++) {
			if(i>0) result.append(",");
			result.append(urls[i]);
		}
		return result.toString();
	 }

	/**
	 * Returns def only for null. "true" in any case, "yes" or "on" give true; every other string,
	 * such as "no", "YES" or "maybe", gives false. The second test is reached only after
	 * Boolean.parseBoolean was false, so it always holds.
	 */
	private boolean parseBoolean(String bool, boolean def) {
		if (bool == null) return def;
		if (Boolean.parseBoolean(bool) || bool.equals("yes") || bool.equals("on")) return Boolean.TRUE;
		if (!Boolean.parseBoolean(bool) || bool.equals("no" ) || bool.equals("off")) return Boolean.FALSE;
		return def;
	}
	
	
	@Override
	public void loadFromProfile(AppProfile appProfile) {
		resetTabs();
		// The field is updated before the panels are loaded, so any save triggered from here on
		// targets the profile being loaded.
		this.appProfile = appProfile;

		SimpleGatewayConfig config = new SimpleGatewayConfig();
		Properties properties = appProfile.getLaunchProperties();
		// Without launch properties, the freshly rebuilt panels are left unloaded.
		if (properties==null) return;
		
		SGParameters.updateSGConfigWithLaunchProperties(config, properties);

		// The install flags bypass the config and go straight to the servers panel; a missing
		// silent-install key means false and a missing shortcuts key means true.
		boolean silentInstall = parseBoolean(properties.getProperty("sg_silent_install"), false);
		boolean installShortcuts = parseBoolean(properties.getProperty("sg_install_shortcuts"), true);

		String pword = properties.getProperty("sg_password");
		// An empty stored password is treated like a missing one; saveToProfile writes sg_password
		// only when the config holds a non-null password.
		if (pword == null || pword.length() == 0) config.setPassword(null);
		else config.setPassword(pword);

		boolean requestPermission = parseBoolean(properties.getProperty("sg_confirm"), false);
		long permissionTimeout = 0;
		// A missing or non-numeric timeout makes Long.parseLong throw; the exception is caught and
		// logged, and the timeout stays 0.
		try {
			permissionTimeout = Long.parseLong(properties.getProperty("sg_confirm_timeout"));
			System.out.println("Restoring timeout " + permissionTimeout);
		} catch (Exception x) { 
			System.out.println("Error restoring timeout "+x);
			x.printStackTrace();
		}
		config.setRequireSessionConfirmation(requestPermission, permissionTimeout);

		serverTab.loadFrom(config, silentInstall, installShortcuts);
		proxyTab.loadFrom(config);
		securityTab.loadFrom(config);
	}

	/**
	 * Always starts from a new config, so the launch properties hold only what the three panels
	 * write back, plus the two install flags taken from the servers panel.
	 */
	protected void saveToProfile() {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		serverTab.saveTo(config);
		proxyTab.saveTo(config);
		securityTab.saveTo(config);

		String name = config.getName();
		String[] urls = config.getSafeURLs();
		String password = config.getPassword();
		boolean canMonitor = config.getAllowMonitoring();
		boolean canScript = config.getAllowScripting();
		boolean mustConfirm = config.getRequireSessionConfirmation();
		long timeout = config.getRequirePermissionTimeoutMS();
		System.out.println("Saving timeout " + timeout);
		boolean isSilent = serverTab.mustSilentInstall();
		boolean installShortcuts = serverTab.canInstallShortcuts();
		
		//Assemble the proxy string
		String proxyHostname = config.getProxyHost();
		if ((proxyHostname!=null) && (proxyHostname.length()>0)) {
			int proxyPort = config.getProxyPort();
			String proxyUsername = config.getProxyUser();
			String proxyPassword = config.getProxyPass();
			if ((proxyUsername==null) || (proxyUsername.length()==0))
				proxyHostname+=":"+proxyPort;
			else if ((proxyPassword == null) || (proxyPassword.length()==0))
				proxyHostname = proxyUsername+"@"+proxyHostname+":"+proxyPort;
			else
				proxyHostname = proxyUsername+":"+proxyPassword+"@"+proxyHostname+":"+proxyPort;
		} else proxyHostname="";

		//Assemble the launch string
		Properties launchProperties = new Properties();

		SGParameters.setLaunchProperty(launchProperties, "sg_name", name);
		SGParameters.setLaunchProperty(launchProperties, "sg_servers", getServerList(urls));
		if (password != null) 
			SGParameters.setLaunchProperty(launchProperties, "sg_password", password);
		SGParameters.setLaunchProperty(launchProperties, "sg_monitor", Boolean.toString(canMonitor));
		SGParameters.setLaunchProperty(launchProperties, "sg_script", Boolean.toString(canScript));
		SGParameters.setLaunchProperty(launchProperties, "sg_confirm", Boolean.toString(mustConfirm));
		SGParameters.setLaunchProperty(launchProperties, "sg_confirm_timeout", Long.toString(timeout));
		SGParameters.setLaunchProperty(launchProperties, "sg_silent_install", Boolean.toString(isSilent));
		SGParameters.setLaunchProperty(launchProperties, "sg_install_shortcuts", Boolean.toString(installShortcuts));
		SGParameters.setLaunchProperty(launchProperties, "sg_proxy", proxyHostname);
		
		appProfile.setLaunchProperties(launchProperties);
	}

	@Override
	public AppProfileTab[] getTabs() {
		boolean fileAccess=false;
		boolean useTabs =true;
		boolean supportsUDP=true;
		
		
		// A new listener is created on each rebuild, and every getTabs call replaces all three
		// panel fields.
		SaveListener changeListener = new SaveListener();
		
		serverTab = new SGServersPanel(changeListener, useTabs, fileAccess, supportsUDP, true);
		proxyTab = new SGProxyPanel(changeListener, useTabs);
		securityTab = new SGSecurityPanel(changeListener, useTabs);
		
		// Three tabs make resetTabs show a tab strip and keep the selected tab when the profile is
		// reloaded.
		AbstractProfileUI.AppProfileTab[] tabs = new AbstractProfileUI.AppProfileTab[] {
			new AppProfileTab(
				Language.get("PREFERENCES")
				,ImageLoader.getImageIcon("images/svg/computing/sliders.svg,16")
				,serverTab.getRootComponent()
			),
			new AppProfileTab(
				Language.get("SECURITY")
				,ImageLoader.getImageIcon("images/svg/general/lock.svg,16")
				,securityTab.getRootComponent()
			),
			new AppProfileTab(
				Language.get("PROXY")
				,ImageLoader.getImageIcon("images/svg/computing/network.svg,16")
				,proxyTab.getRootComponent()
			)
			
		};
		
		return tabs;
	}
	
	
	
}
