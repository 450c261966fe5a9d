/*
 * Edits an app profile's launch properties through three gateway configuration panels: servers,
 * security and proxy. getTabs must run first, because it builds the panels and the change listener
 * they share. loadFromProfile turns the profile's launch properties into a gateway config and
 * pushes it into each panel. saveToProfile goes the other way: it collects every panel into a
 * fresh config and flattens it back into a new property set. Each edit the listener handles
 * re-saves the whole profile and passes it to the UI listener.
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
    
    /**
     * These stay null until getTabs runs, and loadFromProfile, saveToProfile and pickGroup
     * dereference them without checks.
     */
    SGServersPanel serverTab;
    SGProxyPanel proxyTab;
    SGSecurityPanel securityTab;
    
    public RemoteAccessProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
        super (appProfile, uiListener, rpc, client);
    }
    
    /**
     * Joins the URLs with commas, so {"a","b"} gives "a,b". A null array and an empty array both
     * give the empty string, which is what sg_servers stores when no server is set.
     */
    private static String getServerList(String[] urls) {
        if (urls == null) {
            return "";
        }
        
        if (urls.length == 0) {
            return "";
        }
        
        StringBuffer result = new StringBuffer();
            
        for (int i = 0; i < urls.length; i++) {
        	if (i > 0) {
        		result.append(",");
        	}
        	result.append(urls[i]);
        }
        
        return result.toString();
    }
    
    /**
     * Null returns def. "true" in any letter case, or exactly "yes" or "on", returns true. Any
     * other non-null string, such as "maybe", reaches the second test with parseBoolean false and
     * returns false, so in practice def applies only to a missing property.
     */
    private boolean parseBoolean(String bool, boolean def) {
        if (bool == null) {
            return def;
        }
        
        if (Boolean.parseBoolean(bool) || bool.equals("yes") || bool.equals("on")) {
            return Boolean.TRUE;
        }
        
        if (!Boolean.parseBoolean(bool) || bool.equals("no") || bool.equals("off")) {
            return Boolean.FALSE;
        }
        
        return def;
    }
    
    @Override
	public void loadFromProfile(AppProfile appProfile) {
        // resetTabs runs before the null check below, so it still happens when the profile has no
        // launch properties; the panels then receive no loadFrom call.
        resetTabs();
        this.appProfile = appProfile;
        
        // Starts from a default config that SGParameters fills from the properties; the lines
        // below then set the password and the confirmation settings themselves.
        SimpleGatewayConfig config = new SimpleGatewayConfig();
        
        Properties properties = appProfile.getLaunchProperties();
        if (properties == null) {
            return;
        }
        
        SGParameters.updateSGConfigWithLaunchProperties(config, properties);
        
        // The defaults differ: a missing sg_install_shortcuts means shortcuts are installed, while
        // a missing sg_silent_install means no silent install.
        boolean silentInstall = parseBoolean(properties.getProperty("sg_silent_install"), false);
        boolean installShortcuts = parseBoolean(properties.getProperty("sg_install_shortcuts"), true);
        
        String pword = properties.getProperty("sg_password");
        // An empty stored password is treated like a missing one. This matches saveToProfile,
        // which writes sg_password only when the password is non-null.
        if (pword == null || pword.length() == 0) {
            config.setPassword(null);
        } else {    
            config.setPassword(pword);
        }
        
        boolean requestPermission = parseBoolean(properties.getProperty("sg_confirm"), false);
        long permissionTimeout = 0;
        
        // A missing sg_confirm_timeout passes null to parseLong, and a non-numeric one fails to
        // parse; either way a NumberFormatException is caught and logged, and the timeout stays 0.
        try {
            permissionTimeout = Long.parseLong(properties.getProperty("sg_confirm_timeout"));
        } catch (Exception x) {
        	System.out.println("[RemoteAccessProfileUI] Error restoring timeout " + x);
        	x.printStackTrace();
        }
        
        config.setRequireSessionConfirmation(requestPermission, permissionTimeout);
        
        // All three panels read the same config; the server panel also takes the two install
        // flags, which the config does not hold.
        serverTab.loadFrom(config, silentInstall, installShortcuts);
        proxyTab.loadFrom(config);
        securityTab.loadFrom(config);
    }
    
    /**
     * Rebuilds the launch properties from the panel contents alone. Each panel fills a new config,
     * and each value is written under its sg_ key into a new Properties object. That object
     * replaces the profile's launch properties, so any key not written here is dropped.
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
        
        // Flattens the proxy into one string of the form [user[:pass]@]host:port. With host h and
        // port 3128: no user gives "h:3128", user u without a password gives "u@h:3128", and
        // password p as well gives "u:p@h:3128". With no host the result is empty, and port and
        // credentials are ignored.
        String proxyHostname = config.getProxyHost(); 
        
        if (proxyHostname == null || proxyHostname.length() == 0) {
            proxyHostname = "";
        } else {
            int proxyPort = config.getProxyPort();
            
            String proxyUsername = config.getProxyUser();
            String proxyPassword = config.getProxyPass();
            
            if (proxyUsername == null || proxyUsername.length() == 0) {
                proxyHostname = proxyHostname + ":" + proxyPort;
            } else {
                
                if (proxyPassword == null || proxyPassword.length() == 0) {
                    proxyHostname = proxyUsername + "@" + proxyHostname + ":" + proxyPort;
                } else {
                    proxyHostname = proxyUsername + ":" + proxyPassword + "@" + proxyHostname + ":" + proxyPort;
                }
                
            }
        }
        
        Properties launchProperties = new Properties();
        SGParameters.setLaunchProperty(launchProperties, "sg_name", name);
        SGParameters.setLaunchProperty(launchProperties, "sg_servers", getServerList(urls));
        // Left out when null, so a later load finds no sg_password and sets no password.
        if (password != null) {
            SGParameters.setLaunchProperty(launchProperties, "sg_password", password);
        }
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
        final boolean fileAccess = false;
        final boolean useTabs = true;
        final boolean supportsUDP = true;
        
        // One listener is shared by all three panels, so an edit in any tab goes through the same
        // save path.
        SaveListener changeListener = new SaveListener();
        
        // Each call builds new panels and replaces these fields, so loading and saving act on the
        // panels from the most recent call. Tab order below is Preferences, Security, Proxy.
        serverTab = new SGServersPanel(changeListener, useTabs, fileAccess, supportsUDP, true);
        proxyTab = new SGProxyPanel(changeListener, useTabs);
        securityTab = new SGSecurityPanel(changeListener, useTabs);
        
        AppProfileTab[] tabs = { 
            new AppProfileTab(Language.get("PREFERENCES"), ImageLoader.getImageIcon("images/svg/computing/sliders.svg,16"), serverTab.getRootComponent()),
            new AppProfileTab(Language.get("SECURITY"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"), securityTab.getRootComponent()),
            new AppProfileTab(Language.get("PROXY"), ImageLoader.getImageIcon("images/svg/computing/network.svg,16"), proxyTab.getRootComponent())
        };
        
        return tabs;
    }
    
    /**
     * Turns panel events into a full save: each handled event calls saveToProfile and then
     * uiListener.save with the updated profile. While ignoreEvents is true, key releases, dirty
     * notices and machine-list changes are dropped; pickGroup does not check the flag.
     */
    class SaveListener implements SGChangeListener {

        boolean ignoreEvents = false;
        
        /**
         * Only key releases trigger a save, so one keystroke causes a single save rather than up
         * to three.
         */
        public void keyTyped(KeyEvent e) { 
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) { 
            if (ignoreEvents) {
                return;
            }
            
            saveToProfile();
            uiListener.save(appProfile);
        }

        public void setDirty(boolean dirty) {
            if (ignoreEvents) {
                return;
            }
            
            saveToProfile();
            uiListener.save(appProfile);
        }

        public void machineListChanged() {
            if (ignoreEvents) {
                return;
            }
            
            saveToProfile();
            uiListener.save(appProfile);
        }

        /**
         * These two panel callbacks do nothing in this editor.
         */
        public void switchServiceState() {
        }

        public void setProxySettings() {
        }

        /**
         * Lets the user pick one of the machine groups the UI listener reports as visible. OK is
         * enabled only while the tree has a selected group. The result is read once showDialog
         * returns: on OK the group goes to the server panel and the profile is saved; otherwise
         * nothing changes.
         */
        public void pickGroup() {
            String[][] groups = uiListener.getVisibleMachineGroups();
            
            final SimpleMachineGroupList groupTreePanel = new SimpleMachineGroupList(groups);
            final PanelGlassDialog dialog = new PanelGlassDialog(SwingUtil.getRootPaneContainer(RemoteAccessProfileUI.this.getRootComponent()), Language.get("GROUP_CHOOSE_DIALOG_TITLE"), 300, Language.get("GROUP_CHOOSE_OK"), Language.get("CANCEL"));
            
            groupTreePanel.addTreeSelectionListener(new TreeSelectionListener() {

                public void valueChanged(TreeSelectionEvent e) {
                    dialog.setOkEnabled(groupTreePanel.getSelectedGroup() != null);
                }
                
            });
            
            dialog.setContentPanel(groupTreePanel.getRootComponent());
            
            dialog.showDialog();
            
            if (dialog.isOK()) {
                String[] selectedGroup = groupTreePanel.getSelectedGroup();
                serverTab.setSelectedGroup(selectedGroup);

                saveToProfile();
                uiListener.save(appProfile);
            }
        }

		public void setIgnoreEvents(boolean ignore) {
			ignoreEvents = ignore;
		}
        
    }
}
