/*
 * Installs, removes and configures the gateway's background service, both for silent installs
 * driven by launch properties and arguments and for actions started from the configuration UI. In
 * a silent run, handleSilentInstall or handleSilentUninstall builds a config from launch
 * properties and key=value arguments, saves it, creates start and stop launcher shortcuts,
 * registers the service and then exits the process. The UI actions installService, removeService
 * and saveConfig instead fork a separate "Manage Remote Access Service" virtual app and connect to
 * it over two memory-mapped temp files. They then block on INSTALL_REMOVE_LOCK until
 * ServiceMessageHandler reports success, error or a closed channel, or 30 seconds pass. The static
 * result flag and serviceRunning are shared between the waiting caller and the handler thread.
 */
package com.syrorio.sgateway.ui.configure.local;

import com.syrorio.SHCentralisedPermissions;
import com.syrorio.sgateway.ManageRemoteAccessService;
import com.syrorio.sgateway.SGHttpsUtil;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.UninstallRemoteAccessService;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.util.ErrorDialogs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.RootPaneContainer;

import valriza.message.Message;
import utils.stream.MappedChannel;
import utils.string.HexData;

import dortanix.JWParameteriser;
import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;
import dortanix.logging.ProcessResult;
import dortanix.updater.JWLaunchProperties;

import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.progtools.SafeSystem;
import utils.string.StringUtil;

public class SGServiceInstallationManager {
    /**
     * Monitor shared by the UI operations and ServiceMessageHandler. The caller holds it while
     * forking the helper and then waits on it, and the handler must take it to set the result and
     * notify, so a reply cannot slip in between the fork and the wait.
     */
    private static final Object INSTALL_REMOVE_LOCK = new Object();
    /**
     * Outcome of the last install, remove or save. It is reset to false before each operation, so
     * a timeout or a closed channel reads as failure.
     */
    private static boolean serviceInstallUninstallResult;
    /**
     * Flipped after each successful install or remove. ServiceMessageHandler reads it to decide
     * whether an error came from installing (false) or removing (true).
     */
    private static boolean serviceRunning = false;

    public static boolean isServiceRunning() {
        return serviceRunning;
    }
    
    public static void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    /**
     * An uninstall request takes priority: with both "silent" and "uninstall" in args this returns
     * false. Otherwise it is true when any argument is "silent" or "/S", compared
     * case-insensitively.
     */
    private static boolean isSilentInstall(String[] args) {

        if (isSilentUninstall(args)) {
            return false;
        }

        for (String arg : args) {

            if (arg.equalsIgnoreCase("silent") || arg.equalsIgnoreCase("/S")) {
                return true;
            }

        }

        return false;
    }

    /**
     * True when the sg_silent_uninstall launch property equals "true" in any case, or when any
     * argument is "uninstall". The property is checked first, so it works even with no arguments.
     */
    private static boolean isSilentUninstall(String[] args) {
        
        if (JWSystem.getAppLaunchProperty("sg_silent_uninstall").equalsIgnoreCase("true")) {
            System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall (launch properties)");
            return true;
        }

        for (String arg : args) {

            if (arg.equalsIgnoreCase("uninstall")) {
                return true;
            }
        }

        return false;
    }

    private static class SilentInstallConfig {
        boolean installShortcuts = true;
        SimpleGatewayConfig silentInstallConfig;
    }

    /**
     * Accepts "yes", "on" and "true" in any case as true; anything else, such as "1" or "no",
     * gives false.
     */
    private static boolean getBooleanValue(String val) {
        return val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("on") || Boolean.parseBoolean(val);
    }

    /**
     * Returns null when neither the arguments nor the sg_silent_install launch property ask for a
     * silent install. Otherwise values are layered, each later source overriding the earlier ones:
     * a fresh config with the default ping server, then a whole hex-encoded config from
     * sg_silent_install_config_xml if one is given, then the launch properties, then the
     * command-line arguments.
     */
    private static SilentInstallConfig getSilentInstallConfig(String[] args) {
        boolean isArgumentSilentInstall = isSilentInstall(args);
        boolean isLaunchPropSilentInstall = StringUtil.stringIsTrue(JWSystem.getAppLaunchProperty("sg_silent_install"));

        if (!isArgumentSilentInstall && !isLaunchPropSilentInstall) {
            return null;
        }

        System.out.println("[SimpleGatewayServiceConfigure] Silent install (commandline:" 
                + isArgumentSilentInstall + ", launchprop:" + isLaunchPropSilentInstall + ")");

        // The shortcut default comes from SGParameters and can later be overridden by SHORTCUTS=
        // or NOSHORTCUTS.
        SilentInstallConfig result = new SilentInstallConfig();
        result.silentInstallConfig = new SimpleGatewayConfig();
        result.installShortcuts = SGParameters.writeShortcuts();
        LocalSGServiceConfigure.setDefaultServerURLToPing(result.silentInstallConfig);

        String key;
        String value;
        int eq;
        String siProxyHost = null;
        String siProxyPort = null;
        String siConfirm = null;
        long siConfirmTimeout = 0;

        // A non-empty property replaces the whole default config, including the ping server set
        // just above. If parsing throws, the trace is printed and the default config is kept.
        String entireConfigXML = JWSystem.getAppLaunchProperty("sg_silent_install_config_xml");

        if (entireConfigXML.length() > 0) {
            System.out.println("[SimpleGatewayServiceConfigure] Detected entire config passed in. Setting as the default now...");
            byte[] xml = HexData.hexStringToByteArray(JWSystem.getAppLaunchProperty("sg_silent_install_config_xml"));
            try {
                result.silentInstallConfig = new SimpleGatewayConfig(xml);
            }
            catch (Exception x) {
                x.printStackTrace();
            }
        }

        // Launch properties are applied after the XML so they override it, and before the
        // arguments so the arguments override both.
        SGParameters.updateSGConfigWithLaunchProperties(result.silentInstallConfig);

        // Parsing starts at index 1, so args[0] is never read as a setting. Unknown keys are
        // ignored without any message.
        for (int i=1; i<args.length; i++) {

            // mask password values so they do not end up in the log
            int logEq = args[i].indexOf('=');
            // Any key ending in "password" in any case is masked, so "/ProxyPassword=x" is logged
            // as "/ProxyPassword=****". Arguments without '=' are logged as given.
            String logArg = (logEq != -1 && args[i].substring(0, logEq).toLowerCase().endsWith("password"))
                    ? args[i].substring(0, logEq + 1) + "****" : args[i];
            System.out.println("[SimpleGatewayServiceConfigure] ARG " + i + " [" + logArg +"]");

            eq = args[i].indexOf('=');

            if (eq != -1) {

                key  = args[i].substring(0, eq);
                value = args[i].substring(eq+1).trim();

                // The leading slash is optional and keys match case-insensitively, so "/name=Gate
                // 1" and "NAME=Gate 1" both set the name to "Gate 1". The value is trimmed after
                // the '='.
                if (key.startsWith("/")) {
                    key = key.substring(1);
                }


                if (key.equalsIgnoreCase("NAME")) {

                    // An empty NAME= leaves the name from earlier sources in place.
                    if (value.length() > 0)
                        result.silentInstallConfig.setName(value);

                }
                else if (key.equalsIgnoreCase("HOST")) {

                    // A single value becomes one server, while "gw1,gw2" becomes two ServerURL
                    // entries in that order. Either way, any servers set by earlier sources are
                    // replaced.
                    if (value.indexOf(',') == -1) {
                        result.silentInstallConfig.setServers(Collections.singletonList(new SimpleGatewayConfig.ServerURL(value)));
                    } else {
                        result.silentInstallConfig.setServers(Arrays.stream(value.split(",")).map(SimpleGatewayConfig.ServerURL::new).collect(Collectors.toList()));
                    }

                }
                else if (key.equalsIgnoreCase("PASSWORD")) {

                    result.silentInstallConfig.setPassword(value);

                }
                else if (key.equalsIgnoreCase("PROXYPORT")) {
                    // Proxy host and port are only collected here; they are applied together after
                    // the loop.
                    siProxyPort = value;
                }
                else if (key.equalsIgnoreCase("PROXYHOST")) {
                    siProxyHost = value;
                }
                else if (key.equalsIgnoreCase("PROXYUSERNAME")) {

                    result.silentInstallConfig.setProxyUser(value);

                }
                else if (key.equalsIgnoreCase("PROXYPASSWORD")) {

                    result.silentInstallConfig.setProxyPass(value);

                }
                else if (key.equalsIgnoreCase("MONITOR")) {

                    result.silentInstallConfig.setAllowMonitoring(getBooleanValue(value));

                }
                else if (key.equalsIgnoreCase("SCRIPT")) {

                    result.silentInstallConfig.setAllowScripting(getBooleanValue(value));

                }
                else if (key.equalsIgnoreCase("CONFIRM")) {

                    // Confirmation is applied after the loop, so CONFIRM_TIMEOUT may appear before
                    // or after CONFIRM.
                    siConfirm = value;

                }
                else if (key.equalsIgnoreCase("SHORTCUTS")) {

                    result.installShortcuts = getBooleanValue(value);

                }
                else if (key.equalsIgnoreCase("CONFIRM_TIMEOUT")) {

                    // A non-numeric timeout prints a trace and falls back to 0.
                    try {
                        siConfirmTimeout = Long.parseLong(value);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                        siConfirmTimeout = 0;
                    }
                }

            }
            else {

                key  = args[i];

                if (key.startsWith("/")) {
                    key = key.substring(1);
                }

                // Among bare flags only NOSHORTCUTS, with or without a slash, has an effect. A
                // bare "silent" or "/S" passes through here unchanged.
                if (key.equalsIgnoreCase("NOSHORTCUTS")) {

                    result.installShortcuts = false;

                }
            }
        }

        // Host and port must both be given, and either one alone is dropped. For example,
        // PROXYPORT=8080 with a host sets both, while PROXYPORT=0 or 70000 goes to the catch and
        // leaves neither set.
        if (siProxyHost != null && siProxyPort != null) {

            try {
                int port = Integer.parseInt(siProxyPort);

                if (port <=0 || port >=65536) {
                    throw new NumberFormatException(siProxyPort);
                }

                result.silentInstallConfig.setProxyHost(siProxyHost);
                result.silentInstallConfig.setProxyPort(port);
            }
            catch (NumberFormatException ex) {
                System.out.println("[SGServiceInstallationManager] The port (" + siProxyPort + ") appears to be invalid");
            }

        }

        // Without CONFIRM, any CONFIRM_TIMEOUT is ignored. CONFIRM=yes given with no timeout
        // passes 0.
        if (siConfirm != null) {
            result.silentInstallConfig.setRequireSessionConfirmation(getBooleanValue(siConfirm), siConfirmTimeout);
        }

        return result;
    }

    /**
     * Does nothing when no silent install is requested. Otherwise it ends with SafeSystem.exit(0)
     * on success or SafeSystem.exit(1) on any exception.
     */
    public static void handleSilentInstall(String[] args) {

        SilentInstallConfig silentInstallConfig = getSilentInstallConfig(args);

        if (silentInstallConfig != null) {

            try {
                System.out.println("[SimpleGatewayServiceConfigure] Performing silent service install");
                System.out.println("[SimpleGatewayServiceConfigure] Using supplied silent install config");
                silentlyInstallService(silentInstallConfig.silentInstallConfig);
                System.out.println("[SimpleGatewayServiceConfigure] Silent service install finished");

                if (silentInstallConfig.installShortcuts) {
                    System.out.println("[SimpleGatewayServiceConfigure] Setting up install shortcuts");
                    silentlySetupShortcuts();
                }
                else {
                    System.out.println("[SimpleGatewayServiceConfigure] NOT setting up install shortcuts");
                    // With shortcuts turned off, the standard shortcuts are removed, but launchers
                    // are still written into the shared all-versions folder instead of the default
                    // locations.
                    JWInstallApp.removeAllStandardShortcuts();

                    silentlySetupShortcuts(JWSystem.getAllAppVersionsSharedFolder());
                }

                System.out.println("[SimpleGatewayServiceConfigure] Silent install and config adjustments complete");
                System.out.println("[SimpleGatewayServiceConfigure] Exiting");

                SafeSystem.exit(0);
            }
            catch (Exception x) {
                x.printStackTrace();
                System.out.println("[SimpleGatewayServiceConfigure] Error (see trace), exiting");
                SafeSystem.exit(1);
            }

        }
    }

    /**
     * Does nothing unless isSilentUninstall matches. The uninstall is requested through an
     * elevated process, and its result is printed before exit(0).
     */
    public static void handleSilentUninstall(String[] args) {

        if (isSilentUninstall(args)) {

            try {

                ProcessResult processResult = UninstallRemoteAccessService.elevateProcessToRequestUninstall(null);
                System.out.println(processResult);

                System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall complete");
                SafeSystem.exit(0);
            }
            catch (Exception x) {
                x.printStackTrace();
                System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall exception (see above) exiting");
                SafeSystem.exit(1);
            }

        }
    }

    /**
     * Writes the standard shortcuts into targetFolder, where null means the default locations, and
     * then a launcher whose launch properties open the configuration UI.
     */
    private static void silentlySetupShortcuts(File targetFolder) throws IOException {

        // shortcuts are written with show_no_ui=false

        Properties lprops = JWLaunchProperties.getAsProperties();
        // show_no_ui is forced to false and the silent and headless install properties are
        // stripped. This way, opening the shortcut shows the configuration UI instead of repeating
        // the silent install.
        lprops.setProperty("show_no_ui", "false");
        LocalSGServiceConfigure.stripSilentAndHeadlessInstallProperties(lprops);

        JWInstallApp.setupAllStandardShortcutsInFolder(true, targetFolder);

        // On macOS a separate launcher is saved, into /Applications when no folder was given. On
        // other systems the default shortcut launcher file is rewritten with these launch
        // properties instead.
        if (OS.isMacOS()) {
            System.out.println("[SimpleGatewayServiceConfigure] Setting up config launcher in /Applications");

            if (targetFolder == null) {
                JWSystem.saveLauncherShortcutForVirtualApp(new File("/Applications"), JWSystem.getAppBundleName(), JWSystem.getMyAppName(), lprops, false);
            }
            else {
                JWSystem.saveLauncherShortcutForVirtualApp(targetFolder, JWSystem.getAppBundleName(), JWSystem.getMyAppName(), lprops, false);
            }
        }
        else {
            System.out.println("[SimpleGatewayServiceConfigure] Overwriting default shortcut launcher with config launcher (vs silent install) launch properties");
            File deflauncher = JWInstallApp.getWindowsOrLinuxShortcutLauncherFile();
            JWParameteriser jwp = new JWParameteriser();
            jwp.setParameters(lprops, deflauncher, true);
        }
    }
    
    private static void silentlySetupShortcuts() throws IOException {
        silentlySetupShortcuts(null);
    }

    /**
     * Saves the config to SimpleGatewayConfig's standard location. When no usable update URL is
     * set (length 0 or 1), it then points the updater at the first configured server before the
     * launchers are created.
     */
    private static void silentlyInstallService(SimpleGatewayConfig config) throws Exception {
        System.out.println("[SimpleGatewayServiceConfigure] Install service requested");

        File configFile = SimpleGatewayConfig.getConfigLocation().getAbsoluteFile();

        config.save(configFile, true, true);
        System.out.println("[SimpleGatewayServiceConfigure] Config saved");

        System.out.println("[SimpleGatewayServiceConfigure] Creating launcher");

        String url = null;

        if (JWSystem.getUpdateURL().length() <= 1) {

            // the update url is overridden before the launcher is created

            url = config.getServers()[0].toString();
            System.out.println("[SimpleGatewayServiceConfigure] Overriding bundle update URL with " + url);
            JWSystem.overrideSourceLauncherUpdateURL(getUpdateUrlFromShUrl(url));
        }


        silentlyInstallService(url);


    }

    /**
     * Creates or refreshes the start and stop launchers in the service shortcut directory and
     * optionally overrides the update URL. It then registers the service with both launcher paths,
     * the directory and the liveness file. Unlike installService, this calls
     * ManageRemoteAccessService directly in this process instead of forking the helper app.
     */
    public static void silentlyInstallService(String overrideURL) throws Exception {

        File targetDirectory = getServiceLauncherShortcutDirectory();

        File starter = getOrCreateSgServiceStartLauncher();
        File stopper = getOrCreateSgServiceStopLauncher();

        if (overrideURL != null) {
            System.out.println("[SimpleGatewayServiceConfigure] Overriding bundle update URL with " + overrideURL);
            JWSystem.overrideSourceLauncherUpdateURL(getUpdateUrlFromShUrl(overrideURL));
        }

        System.out.println("[SimpleGatewayServiceConfigure] Installing SG service");

        String startPath;
        String stopPath;
        
        // Windows paths are wrapped in double quotes, so C:\Program Files\x.exe becomes
        // "C:\Program Files\x.exe" and a path with spaces stays one value. Other systems get the
        // bare canonical path.
        if (OS.isWindows()) {
            startPath = "\"" + starter.getCanonicalPath() + "\"";
            stopPath = "\"" + stopper.getCanonicalPath() + "\"";
        }
        else {
            startPath = starter.getCanonicalPath();
            stopPath = stopper.getCanonicalPath();
        }
        
        ManageRemoteAccessService.installSgService(startPath, stopPath, targetDirectory.getCanonicalPath(), 
                ManageRemoteAccessService.getLivenessFile());
        
        System.out.println("[SimpleGatewayServiceConfigure] Done installing SG service");
    }
    
    /**
     * Forks the "Stop Remote Access Service" virtual app with no UI; this is the same app the stop
     * launcher targets.
     */
    public static void stopRunningSGService() throws Exception {
        System.out.println("[SimpleGatewayServiceConfigure] Stopping running service now");
        Properties properties = new Properties();
        properties.setProperty("show_no_ui", "true");
        JWSystem.forkVirtualApp("Stop Remote Access Service", properties, null, false, false);
    }

    /**
     * Launchers and the service directory passed to the helper all resolve to this one subfolder
     * of the shared all-versions folder.
     */
    public static File getServiceLauncherShortcutDirectory() {
        File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
        return new File(parentDirectory, "SimpleGatewayService");
    }

    public static File getOrCreateSgServiceStartLauncher() throws IOException {
        return getOrCreateSgServiceLauncher("Remote Access Service", "Remote Access Service");
    }

    public static File getOrCreateSgServiceStopLauncher() throws IOException {
        return getOrCreateSgServiceLauncher("StopSimpleGatewayService", "Stop Remote Access Service");
    }

    /**
     * Service launchers get no UI on every system, plus force_spawn on Windows and
     * launch_elevate=false on macOS. The launcher is recreated on every call. If saving fails, the
     * existing launcher's location, existence and size are logged and the existing shortcut is
     * returned.
     */
    private static File getOrCreateSgServiceLauncher(String shortcutName, String vapp) throws IOException {

        File targetDirectory = getServiceLauncherShortcutDirectory();

        Properties serviceProperties = new Properties();
        serviceProperties.setProperty("show_no_ui", "true");

        if (OS.isWindows()) {
            serviceProperties.setProperty("force_spawn", "true");
        }

        if (OS.isMacOS()) {
            serviceProperties.setProperty("launch_elevate", "false");
        }

        File launcher;
        System.out.println("[SimpleGatewayServiceConfigure] Creating " + shortcutName +" launcher shortcut for Remote Access Service virtual app (" + vapp + ")");

        try {
            launcher = JWSystem.saveLauncherShortcutForVirtualApp(targetDirectory, shortcutName, vapp, serviceProperties, false);
        }
        catch (Exception x) {

            // creating the launcher failed, fall back to an existing one

            System.out.println("[SimpleGatewayServiceConfigure] WARNING, unable to recreate the shorcut " + shortcutName + ", will return existing one if possible");

            x.printStackTrace();

            try {
                File target = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, shortcutName);
                System.out.println("[SimpleGatewayServiceConfigure] Shorcut: " + target);

                if (target != null) {
                    System.out.println("[SimpleGatewayServiceConfigure] Shorcut exists: " + target.exists());

                    if (target.exists())
                        System.out.println("[SimpleGatewayServiceConfigure] Size: " + target.length());
                }
            }
            catch (Throwable t) { t.printStackTrace();}

            // Whichever launcher is returned, new or existing, has the service launcher
            // permissions applied.
            launcher = JWSystem.getLauncherShortcutForVirtualApp(targetDirectory, shortcutName);
        }

        SHCentralisedPermissions.setPermissionsForSGServiceLauncher(launcher);
        return launcher;
    }

    /**
     * The launchers are created before the lock is taken. Returns true only if the helper reports
     * success within 30 seconds; an error message, a closed channel or a timeout all give false.
     * On success serviceRunning is flipped.
     */
    public static boolean installService(RootPaneContainer rpc) throws Exception {
        System.out.println("[SimpleGatewayServiceConfigure] Install service requested");
        
        File starter = getOrCreateSgServiceStartLauncher();
        File stopper = getOrCreateSgServiceStopLauncher();
        
        // Reset before the fork, so a late or missing reply leaves the result false.
        serviceInstallUninstallResult = false;
        
        synchronized (INSTALL_REMOVE_LOCK) {
            
            System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");

            Properties lprops = new Properties();

            if (OS.isWindows()) {
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, "\"" + starter.getCanonicalPath()+"\"");
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, "\"" + stopper.getCanonicalPath()+"\"");
            }
            else {
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
            }
            initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_INSTALL, new ServiceMessageHandler(rpc));
            
            // wait releases the lock, letting the handler thread enter its synchronized block and
            // notify. If 30 000 ms pass without a notification, it returns with the flag still
            // false.
            INSTALL_REMOVE_LOCK.wait(30_000);
        }
        
        // serviceRunning is flipped rather than set, so the same code serves install (false to
        // true) and remove (true to false).
        if (serviceInstallUninstallResult == true) {
            serviceRunning = !serviceRunning;
        }
        
        return serviceInstallUninstallResult;
    }

    /**
     * Unlike installService, this creates no launchers. It looks up their existing locations and
     * passes them to the helper with the remove action.
     */
    public static boolean removeService(RootPaneContainer rpc) throws Exception {
        
        serviceInstallUninstallResult = false;
        
        File targetDirectory = getServiceLauncherShortcutDirectory();

        // The start launcher is looked up under "SimpleGatewayService" first. If that file is
        // absent, it is looked up under "Remote Access Service", the name
        // getOrCreateSgServiceStartLauncher uses.
        File starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "SimpleGatewayService");
        
        if (!starter.exists()) {
            starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "Remote Access Service");
        }
        
        File stopper = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "StopSimpleGatewayService");
        
        synchronized (INSTALL_REMOVE_LOCK) {

            Properties lprops = new Properties();

            if (OS.isWindows()) {
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, "\"" + starter.getCanonicalPath()+"\"");
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, "\"" + stopper.getCanonicalPath()+"\"");
            }
            else {
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
                lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
            }

            initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_REMOVE, new ServiceMessageHandler(rpc));
            
            INSTALL_REMOVE_LOCK.wait(30_000);
        }
        
        if (serviceInstallUninstallResult == true) {
            serviceRunning = !serviceRunning;
        }
        
        return serviceInstallUninstallResult;
    }

    /**
     * Adds the action, the service directory and the no-UI flag to properties, along with the
     * paths of two fresh temp files that form the channel. It then forks the helper, opens the
     * channel as server and attaches handler. Callers hold INSTALL_REMOVE_LOCK during this and
     * wait on it afterwards.
     */
    public static void initManageServiceVirtualApp(Properties properties, String action, MessageHandler handler) throws Exception {
        
        File targetDirectory = getServiceLauncherShortcutDirectory();
        
        properties.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, action);
        properties.setProperty(ManageRemoteAccessService.PROPERTY_SERVICE_DIR, targetDirectory.getCanonicalPath());
        properties.setProperty("show_no_ui", "true");
        
        
        // Each temp file is deleted when this JVM exits and restricted to its owner before its
        // path is handed to the helper.
        File serverFile = File.createTempFile("managera", "server");
        serverFile.deleteOnExit();
        setOwnerOnlyPermissions(serverFile);

        File clientFile = File.createTempFile("managera", "client");
        clientFile.deleteOnExit();
        setOwnerOnlyPermissions(clientFile);

        properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_SERVER, serverFile.getAbsolutePath());
        properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_CLIENT, clientFile.getAbsolutePath());
        
        System.out.println("[SimpleGatewayServiceConfigure] Forking manage remote access service virtual app");
        
        JWSystem.forkVirtualApp("Manage Remote Access Service", properties, null, true, false);
        
        System.out.println("[SimpleGatewayServiceConfigure] Opening communication channel as server");
        // Opened after the fork, with a 30 000 timeout passed to openAsServer. An exception here
        // propagates to the caller before any wait begins.
        MappedChannel openAsServer = MappedChannel.openAsServer(serverFile, clientFile, 30_000);
        
        System.out.println("[SimpleGatewayServiceConfigure] Initialising message handler");
        new MFMessageHandler(openAsServer, handler);
        
        
    }

    /**
     * Clearing read and write access for everyone and then granting both with ownerOnly=true
     * leaves the file readable and writable only by its owner.
     */
    private static void setOwnerOnlyPermissions(File file) {
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }
    
    /**
     * Turns replies from the helper into the shared result flag plus a notify. The pane is used
     * only as the parent of error dialogs.
     */
    static class ServiceMessageHandler implements MessageHandler {
        
        private RootPaneContainer rpc;
        
        public ServiceMessageHandler(RootPaneContainer rpc) {
            this.rpc = rpc;
        }
        
        @Override
        public void handleMessage(Message m) {
            
            // Only the two types handled below change the result. Any other message type is
            // ignored, and the caller keeps waiting.
            switch(m.getType()) {
                
                case 655361: { // success
                    
                    synchronized(INSTALL_REMOVE_LOCK) {
                        serviceInstallUninstallResult = true;
                        INSTALL_REMOVE_LOCK.notify();
                    }
                    
                } break;
                
                case 655362: { // error
                    
                    String message = m.getAsString(0);
                    String details = m.getAsString(1);
                    
                    // serviceRunning has not been flipped yet at this point, so false means an
                    // install was being attempted and true means a removal.
                    boolean amInstalling = !serviceRunning;
                    
                    ErrorDialogs.ErrorGlassDialog egd;
                    
                    if (amInstalling) {
                        egd = new ErrorDialogs.ErrorGlassDialog(rpc, Language.get("SERVICE_INSTALL_TITLE"));
                        egd.setText(Language.get("ERROR_INSTALLING_SERVICE_HEADER"), message, details);
                    }
                    else { // removing
                        egd = new ErrorDialogs.ErrorGlassDialog(rpc, Language.get("SERVICE_INSTALL_TITLE"));
                        egd.setText(Language.get("ERROR_REMOVING_SERVICE_HEADER"), message, details);
                    }
                    
                    egd.showDialog();
                    
                    // The result is set and the caller notified only after showDialog returns.
                    synchronized(INSTALL_REMOVE_LOCK) {
                        serviceInstallUninstallResult = false;
                        INSTALL_REMOVE_LOCK.notify();
                    }
                    
                } break;
            }
        }

        /**
         * Wakes a waiting caller with failure when the channel closes, so it does not sit out the
         * full 30 seconds.
         */
        @Override
        public void closed() {
            synchronized(INSTALL_REMOVE_LOCK) {
                System.out.println("[ServiceMessageHandler] Closing channel");
                serviceInstallUninstallResult = false;
                INSTALL_REMOVE_LOCK.notify();
            }
        }

    }
    
    /**
     * Builds the updater URL from an SG server URL: a udp protocol prefix is
     * replaced by the required http protocol and "access" is appended.
     */
    
    public static URL getUpdateUrlFromShUrl(String shurl) throws MalformedURLException {
        if (shurl.startsWith("udp:")) {
            shurl = SGHttpsUtil.getRequiredHttpProtocol() + ":" + shurl.substring(4);
        }
        
        if (!shurl.endsWith("/")) {
            shurl = shurl + "/";
        }
        
        shurl = shurl + "access";
        
        return new URL(shurl);
    }

  
    
    /**
     * Sends the config to the helper app to be saved at configFile. The config is serialised,
     * hex-encoded into a launch property and sent with the SAVECONFIG action. The handler sets the
     * result flag as it does for install and remove, but this method does not return it.
     */
    public static void saveConfig(SimpleGatewayConfig config, File configFile, RootPaneContainer rpc) throws Exception {
        serviceInstallUninstallResult = false;
        
        synchronized (INSTALL_REMOVE_LOCK) {
            Properties lprops = new Properties();
            lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE, configFile.getCanonicalPath());

            // Hex encoding keeps the serialised bytes as a plain string that fits in a property
            // value, with each byte becoming two hex characters.
            String hexData = HexData.byteArrayToHexString(config.save(true));

            lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML, hexData);

            System.out.println("[SimpleGatewayServiceConfigure] Set config (" + hexData.length() + " hex chars)");
            System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");

            initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG, new ServiceMessageHandler(rpc));

            // The flag is not read after the wait, and serviceRunning is left unchanged.
            INSTALL_REMOVE_LOCK.wait(30_000);
        }
    }

}
