/*
 * Lets a remote-access app profile be edited through three gateway settings panels (servers,
 * security, proxy) and writes every edit straight back into the profile's launch properties.
 * getTabs must run first: it builds the panels and hands them one SaveListener, which turns each
 * key release, dirty flag, machine-list change or group pick into saveToProfile followed by
 * uiListener.save. loadFromProfile goes the other way, from properties through a
 * SimpleGatewayConfig into the panels. While it runs, the shared loading flag makes saveToProfile
 * a no-op.
 */
package com.syrorio.shelp.tech.appprofile.ui;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.ui.SGAdvancedPanel;
import com.syrorio.sgateway.ui.SGChangeListener;
import com.syrorio.sgateway.ui.SGSecurityPanel;
import com.syrorio.sgateway.ui.SGServersPanel;
import com.syrorio.sgateway.ui.SimpleMachineGroupList;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.ProfileUIListener;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.images.ImageLoader;

public class RemoteAccessProfileUI extends AbstractProfileUI {

    /**
     * Set only for the duration of loadFromProfile so that change events fired while the panels
     * are filled do not write a half-loaded state back into the profile.
     */
    private boolean loading = false;
    /**
     * The three panels are created in getTabs and stay null until it has run, so loadFromProfile
     * and saveToProfile depend on getTabs being called first.
     */
    SGServersPanel serverTab;
    SGAdvancedPanel advancedTab;
    SGSecurityPanel securityTab;

    /**
     * Routes panel events to the profile; the key, dirty and machine-list callbacks all rebuild
     * the launch properties and then ask uiListener to persist the same appProfile.
     */
    class SaveListener implements SGChangeListener {
        /**
         * When true, set through setIgnoreEvents, the saving callbacks return at once and nothing
         * is written.
         */
        boolean ignoreEvents = false;

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        /**
         * keyReleased is used rather than keyPressed so the panel's text already contains the
         * typed key when the config is read back.
         */
        public void keyReleased(KeyEvent e) {
            if (ignoreEvents) {
                return;
            }
            saveToProfile();
            uiListener.save(appProfile);
        }

        public void setDirty(boolean b) {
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

        public void switchServiceState() {
        }

        @Override
        public void setProxySettings() {
        }

        @Override
        public void pickGroup() {
            // The visible machine groups come from uiListener and feed a tree in a glass dialog
            // 300 wide.
            String[][] groups = uiListener.getVisibleMachineGroups();
            SimpleMachineGroupList groupTreePanel = new SimpleMachineGroupList(groups);
            PanelGlassDialog dialog = new PanelGlassDialog(SwingUtil.getRootPaneContainer(getRootComponent()), Language.get("GROUP_CHOOSE_DIALOG_TITLE"),
                    300, Language.get("GROUP_CHOOSE_OK"), Language.get("CANCEL"));
            // The OK button follows the tree selection, so it is only enabled while a group is
            // selected.
            groupTreePanel.addTreeSelectionListener(e -> dialog.setOkEnabled(groupTreePanel.getSelectedGroup() != null));
            dialog.setContentPanel(groupTreePanel.getRootComponent());
            dialog.showDialog();
            // A cancelled dialog changes nothing; only OK applies the group to the server panel
            // and then saves it into the profile.
            if (dialog.isOK()) {
                String[] selectedGroup = groupTreePanel.getSelectedGroup();
                serverTab.setSelectedGroup(selectedGroup);
                saveToProfile();
                uiListener.save(appProfile);
            }
        }

        @Override
        public void setIgnoreEvents(boolean ignore) {
            this.ignoreEvents = ignore;
        }

        @Override
        public void checkMacOSAccessibility() throws IOException {

        }

        @Override
        public void checkMacOSScreenRecording() throws IOException {

        }

        @Override
        public int checkMacOSPermissions() throws IOException {
            return 0;
        }
    }

    public RemoteAccessProfileUI(AppProfile appProfile, ProfileUIListener uiListener, RootPaneContainer rpc, TechClient client) {
        super(appProfile, uiListener, rpc, client);
    }

    /**
     * Joins the server URLs' string forms with commas, e.g. two URLs a and b give "a,b"; null or
     * an empty array gives "".
     */
    private static String getServerList(SimpleGatewayConfig.ServerURL[] urls) {
        if (urls == null || urls.length == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < urls.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            result.append(urls[i]);
        }
        return result.toString();
    }

    /**
     * Reads a loose boolean and falls back to def for null or any unrecognised word, so a missing
     * property keeps the default.
     */
    private boolean parseBoolean(String bool, boolean def) {
        if (bool == null) {
            return def;
        }
        boolean parsed;
        // Boolean.parseBoolean accepts "true" in any case, while "yes", "on", "no" and "off" must
        // match exactly in lower case; "Yes" therefore yields def.
        if (Boolean.parseBoolean(bool) || bool.equals("yes") || bool.equals("on")) {
            parsed = true;
        } else if (bool.equalsIgnoreCase("false") || bool.equals("no") || bool.equals("off")) {
            parsed = false;
        } else {
            return def;
        }
        return Boolean.valueOf(parsed);
    }

    /**
     * Clears the tabs, adopts the given profile and copies its launch properties into the panels,
     * with the sg_ keys read here applied on top of what SGParameters fills in.
     */
    public void loadFromProfile(AppProfile appProfile) {
        loading = true;
        try {
            resetTabs();
            this.appProfile = appProfile;
            SimpleGatewayConfig config = new SimpleGatewayConfig();
            Properties properties = appProfile.getLaunchProperties();
            // With no launch properties the tabs stay reset; the finally block still clears
            // loading.
            if (properties == null) {
                return;
            }
            SGParameters.updateSGConfigWithLaunchProperties(config, properties);
            boolean silentInstall = parseBoolean(properties.getProperty("sg_silent_install"), false);
            boolean installShortcuts = parseBoolean(properties.getProperty("sg_install_shortcuts"), true);
            boolean requestPermission = parseBoolean(properties.getProperty("sg_confirm"), false);
            boolean canReconnect = parseBoolean(properties.getProperty("sg_reconnect"), true);
            // If sg_confirm_timeout is missing or not a number, Long.parseLong throws, the error
            // is logged and the timeout stays 0.
            long timeout = 0;
            try {
                timeout = Long.parseLong(properties.getProperty("sg_confirm_timeout"));
            } catch (Exception x) {
                System.out.println("[RemoteAccessProfileUI] Error restoring timeout " + x);
                x.printStackTrace();
            }
            config.setRequireSessionConfirmation(requestPermission, timeout);
            config.setAllowReconnectionsWithoutPermission(canReconnect);
            serverTab.loadFrom(config, silentInstall, installShortcuts);
            advancedTab.loadFrom(config);
            securityTab.loadFrom(config);
        } finally {
            loading = false;
        }
    }

    /**
     * Rebuilds the whole property set from the current panel state and replaces the profile's
     * launch properties, so any key not written below is dropped.
     */
    protected void saveToProfile() {
        if (loading) {
            return;
        }
        // Each panel writes its part into one fresh config, which is then read back field by
        // field.
        SimpleGatewayConfig config = new SimpleGatewayConfig();
        serverTab.saveTo(config);
        advancedTab.saveTo(config);
        securityTab.saveTo(config);
        String name = config.getName(false);
        SimpleGatewayConfig.ServerURL[] urls = config.getServers();
        String password = config.getPassword();
        boolean canMonitor = config.getAllowMonitoring();
        boolean canScript = config.getAllowScripting();
        boolean mustConfirm = config.getRequireSessionConfirmation();
        long timeout = config.getRequirePermissionTimeoutMS();
        boolean canReconnect = config.getAllowReconnectionsWithoutAccessRequest();
        boolean isSilent = serverTab.mustSilentInstall();
        boolean installShortcuts = serverTab.canInstallShortcuts();
        String proxyHostname = config.getProxyHost();
        // Builds the proxy as one string: host proxy, port 8080 and user u give "u@proxy:8080",
        // adding password p gives "u:p@proxy:8080", no user gives "proxy:8080", and an empty host
        // gives "".
        if (proxyHostname != null && proxyHostname.length() > 0) {
            int proxyPort = config.getProxyPort();
            String proxyUsername = config.getProxyUser();
            String proxyPassword = config.getProxyPass();
            if (proxyUsername == null || proxyUsername.length() == 0) {
                proxyHostname = proxyHostname + ":" + proxyPort;
            } else if (proxyPassword != null && proxyPassword.length() != 0) {
                proxyHostname = proxyUsername + ":" + proxyPassword + "@" + proxyHostname + ":" + proxyPort;
            } else {
                proxyHostname = proxyUsername + "@" + proxyHostname + ":" + proxyPort;
            }
        } else {
            proxyHostname = "";
        }
        Properties properties = new Properties();
        SGParameters.setLaunchProperty(properties, "sg_name", name);
        SGParameters.setLaunchProperty(properties, "sg_servers", getServerList(urls));
        // sg_password is written only when the config holds a password, so a null password leaves
        // the key out.
        if (password != null) {
            SGParameters.setLaunchProperty(properties, "sg_password", password);
        }
        SGParameters.setLaunchProperty(properties, "sg_monitor", Boolean.toString(canMonitor));
        SGParameters.setLaunchProperty(properties, "sg_script", Boolean.toString(canScript));
        SGParameters.setLaunchProperty(properties, "sg_confirm", Boolean.toString(mustConfirm));
        SGParameters.setLaunchProperty(properties, "sg_confirm_timeout", Long.toString(timeout));
        SGParameters.setLaunchProperty(properties, "sg_reconnect", Boolean.toString(canReconnect));
        SGParameters.setLaunchProperty(properties, "sg_silent_install", Boolean.toString(isSilent));
        SGParameters.setLaunchProperty(properties, "sg_install_shortcuts", Boolean.toString(installShortcuts));
        SGParameters.setLaunchProperty(properties, "sg_proxy", proxyHostname);
        appProfile.setLaunchProperties(properties);
    }

    /**
     * Each call makes a new listener and new panels and replaces the fields, so later loads and
     * saves use the most recently built tabs.
     */
    @Override
    public AppProfileTab[] getTabs() {
        boolean protectInstall = false;
        boolean canFiles = true;
        boolean canUDP = true;
        SaveListener slistener = new SaveListener();
        serverTab = new SGServersPanel(slistener, canFiles, protectInstall, canUDP, true);
        advancedTab = new SGAdvancedPanel(slistener, canFiles);
        securityTab = new SGSecurityPanel(slistener, canFiles, false);
        // Tab order is preferences (server panel), security, then proxy, which shows the advanced
        // panel.
        AppProfileTab[] tabs = new AppProfileTab[]{
                new AppProfileTab(Language.get("PREFERENCES"), ImageLoader.getImageIcon(ClientSharedIcons.SG_PREFERENCES), serverTab.getRootComponent()),
                new AppProfileTab(Language.get("SECURITY"), ImageLoader.getImageIcon(ClientSharedIcons.SG_PASSWORD), securityTab.getRootComponent()),
                new AppProfileTab(Language.get("PROXY"), ImageLoader.getImageIcon(ClientSharedIcons.SG_SERVICE_PROXY), advancedTab.getRootComponent()),
        };
        return tabs;
    }
}
