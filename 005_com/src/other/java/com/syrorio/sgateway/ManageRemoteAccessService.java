/*
 * Runs as a helper process that reads an action from the app launch properties and then installs,
 * removes or force-reinstalls the remote access service, or writes a config file. If launch
 * properties name a pair of channel files, it opens a mapped-file channel as client and sends all
 * println and printStackTrace output through it; otherwise output goes to the console. The
 * install, remove and save paths never throw out: they store what they catch in the failure field.
 * At the end of the constructor, that field decides whether an error message or a completion
 * message goes back over the channel. The static name helpers derive every service, file and agent
 * name from the OEM branding, so install and removal always build the same names.
 */
package com.syrorio.sgateway;

import build.BuildConstants;

import com.syrorio.SHCentralisedPermissions;
import com.syrorio.shelp.licence.OemBranding;
import com.quanevik.service.linux.LinuxServiceManager;

import java.io.File;
import java.io.IOException;

import valriza.message.Message;
import valriza.service.macos.MacOSServiceManager;
import valriza.service.windows.WindowsServiceManager;
import valriza.stream.MappedChannel;
import valriza.string.encoding.HexData;

import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;

import utils.files.DelayedDeleter;
import utils.files.FileUtil;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.ostools.SystemInfo;
import utils.progtools.SafeSystem;
import utils.progtools.StackTracer;
import utils.switches.Switches;

public class ManageRemoteAccessService implements MessageHandler {

    /**
     * Keys passed to JWSystem.getAppLaunchProperty; the launching process must set its properties
     * under exactly these names.
     */
    public static String PROPERTY_START_LAUNCHER_PATH = "RemoteAccessStartLauncherPath";
    public static String PROPERTY_STOP_LAUNCHER_PATH = "RemoteAccessStopLauncherPath";
    public static String PROPERTY_SERVICE_DIR = "RemoteAccessTargetDir";
    public static String PROPERTY_ACTION = "RemoteAccessAction";
    public static String PROPERTY_CHANNEL_SERVER = "RemoteAccessChannelServer";
    public static String PROPERTY_CHANNEL_CLIENT = "RemoteAccessChannelClient";
    public static String PROPERTY_CONFIG_FILE = "RemoteAccessConfigFile";
    public static String PROPERTY_CONFIG_FILE_XML = "RemoteAccessConfigXML";
    
    /**
     * Values accepted for PROPERTY_ACTION. Any other non-null value matches no branch and goes
     * straight to the completion notice, with failure still null.
     */
    public static String VALUE_ACTION_INSTALL = "RemoteAccessInstall";
    public static String VALUE_ACTION_REMOVE = "RemoteAccessRemove";
    public static String VALUE_ACTION_SAVECONFIG = "RemoteAccessSaveConfig";    
    public static String VALUE_ACTION_REINSTALL_FORCED = "RemoteAccessReinstallForced";
    
    /**
     * Set only when the channel opens in the constructor, and set back to null by closed(); while
     * it is null, all output goes to the console.
     */
    private MFMessageHandler messenger = null;
    /**
     * Holds the last Throwable caught by install, remove or save. Each catch overwrites it and
     * nothing clears it, so an earlier error stays recorded even if a later step succeeds.
     */
    private Throwable failure = null;
    
    /**
     * Sends progress to the peer when a channel is open, else to stdout, so the same logging calls
     * work with or without a connected launcher.
     */
    public void println(String s) {
        
        if (messenger != null) {
            messenger.println(s);
        }
        else {
            System.out.println(s);
        }
        
    }
    
    public void printStackTrace(Throwable t) {
                
        if (messenger != null) {
            messenger.printStackTrace(t);
        }
        else {
            t.printStackTrace();
        }        
    }    
    
    /**
     * All the work happens in the constructor: open the channel, dispatch on the action, report
     * the outcome, then pause; main only constructs the object.
     */
    public ManageRemoteAccessService () {
        
        String server = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_SERVER);
        String client = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_CLIENT);
        
        // Both properties empty means no peer was requested. If only one is empty, the channel is
        // still tried, with a File for the empty path.
        if (server.length() == 0 && client.length() == 0) {
            System.out.println("[ManageRemoteAccessService] Initialised with no communication");
        }
        else {
            
            File serverFile = new File(server);
            File clientFile = new File(client);
            
            System.out.println("[ManageRemoteAccessService] ServerFile = " + serverFile.getAbsolutePath() + " (exists = " + serverFile.exists() + ")");
            System.out.println("[ManageRemoteAccessService] ClientFile = " + clientFile.getAbsolutePath() + " (exists = " + clientFile.exists() + ")");
            
            try {
                 System.out.println("[ManageRemoteAccessService] Initialising communication channel as client");
                 // If opening the channel or building the handler throws, the error is only
                 // printed. messenger stays null, so the action still runs and logs to the
                 // console.
                 MappedChannel mappedFile = MappedChannel.openAsClient(serverFile, clientFile, 30000);
                 System.out.println("[ManageRemoteAccessService] Initialising message handler");
                 messenger = new MFMessageHandler(mappedFile, this);
                
            } catch (Throwable t) {
                System.out.println("[ManageRemoteAccessService] messenger failed:");
                t.printStackTrace(); 
            }
            
        }
        
        println("[ManageRemoteAccessService] Starting up service manager");
        String action = JWSystem.getAppLaunchProperty(PROPERTY_ACTION);
        
        println("[ManageRemoteAccessService] Action is '" + action + "'. Processing...");
        
        // A null action returns before the completion message is sent, so a connected peer
        // receives neither a done message nor an error message.
        if (action == null) {
            println("[ManageRemoteAccessService] No action specified. Returning.");
            return;
        }
        
        if (action.equals(VALUE_ACTION_INSTALL)) {
            installService();
        }
        else if (action.equals(VALUE_ACTION_REMOVE)) {
            
            try {
                // A failure while sending the stop hint is only logged, and removal goes ahead
                // anyway. This failure is not stored in failure.
                System.out.println("[ManageRemoteAccessSerivce] Sending shutdown hint...");

                SimpleGatewayServiceStop.notifyServiceThatItWillStopSoon(true);        
                
                System.out.println("[ManageRemoteAccessSerivce] Hint sent");

            } catch (Throwable t)  {
                printStackTrace(t);
            }
            
            removeService();
        }
        else if (action.equals(VALUE_ACTION_REINSTALL_FORCED)) {
                  
            // Order for a forced reinstall: unregister, then stop the running service, then
            // install again. Errors from the stop are logged but not recorded. A failure stored by
            // removeService survives even if installService then succeeds, so the peer still gets
            // the error message.
            removeService();            
            
            try {
                SimpleGatewayServiceStop.stopService(true);
            } catch (Throwable t) {
                printStackTrace(t);
            }
            
            installService();
            
            
        }
        else if (action.equals(VALUE_ACTION_SAVECONFIG)) {
            println("[ManageRemoteAccessService] Calling saveConfig();");
            System.out.flush();
            saveConfig();
        }
        
        println("[ManageRemoteAccessService] Finished. Sending complete notification.");
        
        if (messenger != null) {
            // Sent after every action that got this far: the error (with its text and trace) when
            // an install or a config save failed, else the completion notice.
            Message done = new Message(failure != null ? 655362 : 655361);
            if (failure != null) {
                done.appendAll(failure.toString(), StackTracer.getStacktrace(failure));
            }
            messenger.sendMessage(done);
        }
        
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Exit status is always 0; the outcome reaches the caller only through the channel message and
     * the log.
     */
    public static void main(String[] args) {

        System.out.println(SystemInfo.getFullInfo());
        
        new ManageRemoteAccessService();
        
        System.out.println("[ManageRemoteAccessService] Exiting");
        
        SafeSystem.exit(0);
    }

    /**
     * The config arrives hex-encoded in a launch property. Only the decoded size is logged, and
     * the bytes are written to the target file unchanged. Failures are logged and reported to the peer, and
     * "Done!" is printed either way.
     */
    public void saveConfig() {
        println("[ManageRemoteAccessService] Attempting to save configuration");

        try {
            String configFile = JWSystem.getAppLaunchProperty(PROPERTY_CONFIG_FILE);
            println("[ManageRemoteAccessService] configFile = " + configFile);
            
            String hexData = JWSystem.getAppLaunchProperty(PROPERTY_CONFIG_FILE_XML);
            byte[] configBytes = HexData.hexStringToByteArray(hexData);
            println("[ManageRemoteAccessService] configXML (" + configBytes.length + " bytes)");

            println("[ManageRemoteAccessService] Writing configuration...");
            FileUtil.writeFile(new File(configFile), configBytes);
        }
        catch (Throwable t) {
            failure = t;
            printStackTrace(t);
        }
        
        println("[ManageRemoteAccessService] Done!");        
    }

    /**
     * Every call copies SimpleService.exe from the app folder into the shared "restricted" folder,
     * creating that folder if needed. Copy errors are silently ignored, so the returned path may
     * point to an older copy or to no file at all. Folder permissions are applied after the copy
     * attempt, and their errors are only printed. Both install and removal on Windows call this.
     */
    public static File getSimpleServiceExe() {
        
        // Copy SimpleService.exe to the restricted directory
        File shared = JWSystem.getAllAppVersionsSharedFolder();
        File restricted = new File(shared, "restricted");
        
        if (!restricted.exists()) {
            restricted.mkdirs();
        }
        
        File simpleServiceFile = new File(JWSystem.getAppFolder(), "SimpleService.exe");
        File targetFile = new File(restricted, "SimpleService.exe");

        try {
            FileUtil.copy(simpleServiceFile, targetFile);
        } catch (Throwable e) {
            
        }
        
        try {
            SHCentralisedPermissions.setPermissionsForRestrictedFolder(restricted);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return targetFile;      
    }
    
    /**
     * With the SH branding flag set, a fixed name is used; otherwise the shortened OEM service
     * name is used.
     */
    public static String getLinuxServiceName() {
        
        if (OemBranding.OEM_IS_SH) {
            return "simplegateway";
        }
        
        return getShortServiceName();
    }
    
    /**
     * Lowercases, trims and then removes all whitespace. For example, an OEM name of " My Remote
     * Help " becomes "myremotehelp".
     */
    public static String getShortServiceName() {
        String serviceName = OemBranding.OEM_REMOTE_ACCESS_SERVICE_NAME.toLowerCase().trim();
        serviceName = serviceName.replaceAll("\\s+", "");
        return serviceName;
    }
    
    /**
     * Uses the same base name as getLinuxServiceName, plus ".service"; for example "myremotehelp"
     * gives "myremotehelp.service".
     */
    public static String getWindowsDotServiceFilename() {
        
        if (OemBranding.OEM_IS_SH) {
            return "simplegateway.service";
        }
        else {
            return getShortServiceName() + ".service";
        }
        
    }
    
    /**
     * The suffix depends on the daemon flag only when daemonSecurityModel is true: (true, true)
     * adds ".daemon" and (false, true) adds ".launcher". With daemonSecurityModel false, both
     * values of daemon return the bare base name. Because of this, removal's (false, false)
     * matches the old-model agent that install registers with (true, false).
     */
    public static String getMacOSAgentName(boolean daemon, boolean daemonSecurityModel) {
        
        String baseName;
        
        if (OemBranding.OEM_IS_SH) {
            baseName = "com.quanevik.simplegateway";
        }
        else {
            baseName = "com.quanevik." + getShortServiceName();
        }
        
        if (daemonSecurityModel) {
            
            if (!daemon) {
                baseName = baseName + ".launcher";
            }
            else {
                baseName = baseName + ".daemon";
            }
        }
        
        return baseName;        
    }  
	
    /**
     * Reads the service directory from the launch properties and delegates; the public overload
     * lets callers pass a directory directly.
     */
    private void removeService() {
        
        println("[ManageRemoteAccessService] Removing service");

        String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR);
        removeService(serviceDir);
    }    
    
    /**
     * Errors reaching the outer catch are stored in failure and logged. On Windows, the .service
     * file is rebuilt from serviceDir so the manager can identify the service, and it is deleted
     * after removal. On macOS, each removal has its own catch: one missing agent does not stop the
     * others, and none of those errors reach failure.
     */
    public void removeService(String serviceDir) {
        
        try {
            
            if (OS.isWindows()) {
                
                // windows

                File dotServiceFile = new File(serviceDir, getWindowsDotServiceFilename());        
                File simpleServiceFile = getSimpleServiceExe();
                
                WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
                manager.removeService(dotServiceFile);
                dotServiceFile.delete();  
                
            }
            else {
                // Under the daemon security switch, the launcher agent and the daemon are removed
                // first. The old-model agent is removed in every case, which also cleans up after
                // an install made under the other model.
                if (OS.isMacOS()) {
                    
                    // macos                    
                    if (Switches.SH_macosDaemonSecurity) {
                        
                        try {
                            MacOSServiceManager.removeAgent(getMacOSAgentName(false, true), System.out);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        
                        try {
                            MacOSServiceManager.removeDaemon(getMacOSAgentName(true, true), System.out);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    
                    try {
                        MacOSServiceManager.removeAgent(getMacOSAgentName(false, false), System.out);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
    
                }
                else {
                    
                    // linux
                    
                    LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99", "0");
                    // The remove in finally runs even when stop throws. A stop exception still
                    // propagates afterwards to the outer catch and is recorded.
                    try {
                        manager.stop(getLinuxServiceName());
                    } finally {
                        manager.remove(getLinuxServiceName());                    
                    }
                }
            }
            
        } catch (Throwable t) {
            failure = t;
            printStackTrace(t);
        }        
    }
    
    /**
     * Creates an empty "sgalive" file in the shared folder if it is missing. Returns null when
     * creation fails, and installService passes that null straight to installSgService.
     */
    public static File getLivenessFile() {
        File livenessFile = new File(JWSystem.getAllAppVersionsSharedFolder(), "sgalive");
        
        if (!livenessFile.exists()) {
            try {
                livenessFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }        
        
        return livenessFile;
    }

    /**
     * Reads the start and stop launcher paths and the service directory from the launch
     * properties. Any exception from the install is stored in failure instead of propagating.
     */
    public void installService() {
        
        try {
            println("[ManageRemoteAccessService] Installing service");
            String starterPath = JWSystem.getAppLaunchProperty(PROPERTY_START_LAUNCHER_PATH);
            String stopperPath = JWSystem.getAppLaunchProperty(PROPERTY_STOP_LAUNCHER_PATH);

            String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR);
            
            installSgService(starterPath, stopperPath, serviceDir, getLivenessFile());
            
        } catch (Throwable t) {
            failure = t;
            printStackTrace(t);
        }
    }
    
    

    /**
     * Unlike the instance methods, this throws to its caller. On Windows it writes a .service file
     * describing the launchers and liveness file, clears any previous registration, waits,
     * installs, and then hands the .service file to DelayedDeleter. On macOS, launcherPath is
     * treated as an app bundle whose native launcher is started with "-s". On Linux, a single call
     * both installs and starts the service.
     */
    public static void installSgService(String launcherPath, String stopPath, String serviceDir, File livenessFile) throws Exception {

        if (OS.isWindows()) {
            
            // windows
            File dotServiceFile = new File(serviceDir, getWindowsDotServiceFilename());
            File simpleServiceFile = getSimpleServiceExe();
            
            WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
            manager.writeDotServiceFile(dotServiceFile, 
                                        BuildConstants.REMOTE_ACCESS_SERVICE_NAME,
                                        "The QuaneVik Remote Access Service registers this machine with a QuaneVik server in order to facilitate remote support.", 
                                        new File(serviceDir), 
                                        launcherPath,
                                        new File(serviceDir),
                                        stopPath,
                                        false,
                                        false,
                                        livenessFile);
            
            // Errors are ignored here so that a missing earlier service does not block a fresh
            // install.
            try {
                System.out.println("[SimpleGatewayServiceConfigure] Removing any existing Windows service");
                manager.removeService(dotServiceFile);
                System.out.println("[SimpleGatewayServiceConfigure] Done removing any existing Windows service");
            }
            catch (Throwable t) {
                
            }
            
            try {
                Thread.sleep(500);
            } catch (Throwable t) {}
            
            System.out.println("[SimpleGatewayServiceConfigure] Installing Windows service");
            manager.installService(dotServiceFile);
            System.out.println("[SimpleGatewayServiceConfigure] Done installing Windows service");
            
            DelayedDeleter.deleteFile(dotServiceFile, 5000);
            
        }
        else if (OS.isMacOS()) {
            
            // macos
            System.out.println("[SimpleGatewayServiceConfigure] Installing OSX agent");
            
            File launcher = JWMacOS.getNativeLauncherForDotApp(new File(launcherPath));
            System.out.println("[SimpleGatewayServiceConfigure] Got native launcher " + launcher);
            
            
            // The same switch decides which agents removeService clears. SGServiceSecurityModel is
            // set before installing, to match the model in use.
            if (!Switches.SH_macosDaemonSecurity) {
                
                //
                // OLD SECURITY MODEL
                //
                // One agent that runs with LoginWindow and Aqua sessions.
                
                SGServiceSecurityModel.setOldSecurityModel();
                
                MacOSServiceManager.installAgent(getMacOSAgentName(true, false), new String[]{launcher.getAbsolutePath(), "-s"}, new File(serviceDir), new String[]{"Aqua", "LoginWindow"}, System.out, true);
                
                System.out.println("[SimpleGatewayServiceConfigure] Loading OSX agent");                
                MacOSServiceManager.loadAgent(getMacOSAgentName(true, false), System.out);
                System.out.println("[SimpleGatewayServiceConfigure] Loaded OSX agent");
                
            }
            else {
                
                //
                // NEW SECURITY MODEL
                //
                // A daemon, plus a launcher agent that runs with LoginWindow and Aqua sessions.
                //
                
                SGServiceSecurityModel.setDaemonSecurityModel();
                
                System.out.println("[SimpleGatewayServiceConfigure] Loading agents and daemons (" + System.getProperty("user.name") + ")");
                
                
                // daemon
                MacOSServiceManager.installDaemon(getMacOSAgentName(true, true), new String[]{launcher.getAbsolutePath(), "-s"}, new File(serviceDir), new String[]{}, System.out, true);                
                System.out.println("[SimpleGatewayServiceConfigure] Loading macOS daemon");
                MacOSServiceManager.loadDaemon(getMacOSAgentName(true, true), System.out);
                System.out.println("[SimpleGatewayServiceConfigure] Loaded macOS daemon");
                
                // launcher
                MacOSServiceManager.installAgent(getMacOSAgentName(false, true), new String[]{launcher.getAbsolutePath(), "JWVAPP", "Remote Access Launcher", "-sessionlauncher", "-s", "JW_no_upgrade=true"}, new File(serviceDir), new String[]{"Aqua", "LoginWindow"}, System.out, true);                
                System.out.println("[SimpleGatewayServiceConfigure] Loading OSX agent");
                MacOSServiceManager.loadAgent(getMacOSAgentName(false, true), System.out);
                System.out.println("[SimpleGatewayServiceConfigure] Loaded OSX agent");                                
            }

        }
        else {

            // linux
            System.out.println("[SimpleGatewayServiceConfigure] Installing Linux service");
            // The start, stop and directory paths are wrapped in double quotes, so paths
            // containing spaces stay as single arguments.
            LinuxServiceManager manager = new LinuxServiceManager("2 3 4 5", "0 1 6", "99", "0");
           
            manager.installAndStart(getLinuxServiceName(), 
                    OemBranding.OEM_IS_SH ? "SimpleGateway remote access service" : OemBranding.OEM_REMOTE_ACCESS_SERVICE_NAME, 
                    "\"" + launcherPath + "\"", 
                    "\"" + stopPath + "\"", 
                    "\"" + serviceDir + "\"", 
                    false,
                    true
            );
            
            System.out.println("[SimpleGatewayServiceConfigure] Installed Linux service");
        }
    }

    /**
     * Incoming messages are ignored; the channel is used only to send output and the final status
     * to the peer.
     */
    @Override
    public void handleMessage(Message bytesToMessage) {
        // no-op
    }

    /**
     * Closes the handler and clears messenger, so any later println or printStackTrace falls back
     * to the console.
     */
    @Override
    public void closed() {
        
        if (messenger != null) {
            messenger.close();
        }
        
        messenger = null;
        
    }

}
