/*
 * Runs as a short-lived helper process that installs the remote access service, removes it, or
 * saves its configuration, choosing the action from launch properties. When channel paths are
 * given, the constructor connects to a parent process over a mapped-file channel and routes all
 * log output through it. It finishes by sending that parent a completion or error message carrying
 * any recorded failure. Install and remove branch per platform: a Windows service built from a
 * descriptor file and a copied helper executable, a launchd agent on macOS, and otherwise a
 * service whose start command is a generated bash wrapper that waits for an X server. The public
 * static install, uninstall and helper methods can be called without running the constructor.
 */
package com.syrorio.sgateway;

import build.BuildConstants;

import utils.stream.StreamUtils;
import com.quanevik.linux.LinuxServiceManager;
import com.quanevik.macos.MacOSServiceManager;
import com.quanevik.windows.WindowsServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.progtools.StackTracer;
import utils.stream.MappedChannel;
import utils.string.HexData;

public class ManageRemoteAccessService implements MessageHandler {
	/**
	 * Message codes sent back over the channel when the action ends; the error code is chosen
	 * whenever the action that ran recorded a failure.
	 */
	public static final int COMMAND_COMPLETE = 655361;
	public static final int COMMAND_ERROR = 655362;
	
	/**
	 * Names of the launch properties read through JWSystem.getAppLaunchProperty; the action
	 * property selects one of the three action values below, and the others supply paths and data
	 * for that action.
	 */
	public static String PROPERTY_START_LAUNCHER_PATH = "RemoteAccessStartLauncherPath";
	public static String PROPERTY_STOP_LAUNCHER_PATH = "RemoteAccessStopLauncherPath";
	public static String PROPERTY_SERVICE_DIR = "RemoteAccessTargetDir";
	public static String PROPERTY_ACTION = "RemoteAccessAction";
	public static String PROPERTY_CHANNEL_SERVER = "RemoteAccessChannelServer";
	public static String PROPERTY_CHANNEL_CLIENT = "RemoteAccessChannelClient";
	public static String PROPERTY_CONFIG_FILE = "RemoteAccessConfigFile";
	public static String PROPERTY_CONFIG_FILE_XML = "RemoteAccessConfigXML";
	
	public static String VALUE_ACTION_INSTALL = "RemoteAccessInstall";
	public static String VALUE_ACTION_REMOVE = "RemoteAccessRemove";
	public static String VALUE_ACTION_SAVECONFIG = "RemoteAccessSaveConfig";
	
	/**
	 * Set only when a channel path is configured and the client connection succeeds; while null,
	 * log output goes to standard output and no completion message is sent.
	 */
	private MFMessageHandler messenger = null;
	/**
	 * Holds the exception caught by whichever action ran; a non-null value switches the final
	 * message to the error code and adds the exception's text and stack trace.
	 */
	private Throwable failure = null;
	
	/**
	 * Both logging methods prefer the channel so the parent process sees the output, and fall back
	 * to the console when no channel exists or after closed() has cleared the messenger.
	 */
	public void println(String text)
	{
		if(messenger != null)
		{
			messenger.println(text);
		}
		else
		{
			System.out.println(text);
		}
	}
	
	public void printStackTrace(Throwable t)
	{
		if(messenger != null)
		{
			messenger.printStackTrace(t);
		}
		else
		{
			t.printStackTrace();
		}
	}

	/**
	 * All the work happens in the constructor: connect, run one action, report, then pause; main
	 * only constructs the object and exits.
	 */
	public ManageRemoteAccessService() {
		String server = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_SERVER);
		String client = JWSystem.getAppLaunchProperty(PROPERTY_CHANNEL_CLIENT);
		
		// When both channel paths are empty, the process has no parent to report to, so the
		// messenger stays null.
		if(server.length() == 0 && client.length() == 0)
		{
			System.out.println("[ManageRemoteAccessService] Initialised with no communication");
		}
		else
		{
			File serverFile = new File(server);
			File clientFile = new File(client);
			
			System.out.println("[ManageRemoteAccessService] ServerFile = " + serverFile.getAbsolutePath() + " (exists = " + serverFile.exists() + ")");
			System.out.println("[ManageRemoteAccessService] ClientFile = " + clientFile.getAbsolutePath() + " (exists = " + clientFile.exists() + ")");
			
	        try {
	        	System.out.println("[ManageRemoteAccessService] Initialising communication channel as client");
	            // Opens the channel as the client side of a server/client file pair, passing 30000
	            // to the library; any failure here is printed and the run continues without a
	            // messenger.
	            MappedChannel mappedFile = MappedChannel.openAsClient(serverFile, clientFile, 30000);
	            System.out.println("[ManageRemoteAccessService] Initialising message handler");
	        	this.messenger = new MFMessageHandler(mappedFile, this);
	        } catch (Throwable t) {
	            System.out.println("[ManageRemoteAccessService] messenger failed:");
	            t.printStackTrace();
	        }
		}
        
		println("[ManageRemoteAccessService] Starting up service manager");
		
		String action = JWSystem.getAppLaunchProperty(PROPERTY_ACTION);
		println("[ManageRemoteAccessService] Action is '" + action + "'. Processing...");
		// An action that is not null but matches none of the three values falls through to the
		// completion message with no failure recorded.
		if (action == null)
		{
			println("[ManageRemoteAccessService] No action specified. Returning.");
			return;
		}
		
		if (action.equals(VALUE_ACTION_INSTALL))
			installService();
		else if (action.equals(VALUE_ACTION_REMOVE))
			removeService();
		else if (action.equals(VALUE_ACTION_SAVECONFIG))
		{
			println("[ManageRemoteAccessService] Calling saveConfig();");
			System.out.flush();
			saveConfig();
		}
		
		println("[ManageRemoteAccessService] Finished. Sending complete notification.");
		
		if(messenger != null)
		{
			// Example: if installService caught an exception, failure is non-null, so the message
			// uses 655362 and carries the exception text plus its stack trace; otherwise it is a
			// bare 655361.
			Message done = new Message(failure != null ? COMMAND_ERROR : COMMAND_COMPLETE);
			if(failure != null)
			{
				done.appendAll(failure.toString(), StackTracer.getStacktrace(failure));
			}
			messenger.sendMessage(done);
		}
		
		// Waits half a second after sending, so main's System.exit(0) does not follow the
		// completion message immediately.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {
		new ManageRemoteAccessService();
		System.exit(0);
	}

	/**
	 * Decodes the configuration from a hex-string launch property and writes the raw bytes to the
	 * path held in another property; any error is stored in failure rather than thrown.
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
			
			FileUtil.writeFile(configFile, configBytes);
		} catch (Throwable t) {
			failure = t;
			printStackTrace(t);
		}
		println("[ManageRemoteAccessService] Done!");
	}
	
	@Override
	public void handleMessage(Message bytesToMessage) {
		
	}
	
	/**
	 * Copies SimpleService.exe from the application folder into a restricted subfolder of the
	 * shared folder and returns the copy's path. Copy errors are ignored, so the returned file may
	 * be an older copy or may not exist. The folder is created on first use and made readable for
	 * all users on each call.
	 */
	public static File getSimpleServiceExe()
	{
		File shared = JWSystem.getAllAppVersionsSharedFolder();
		File restricted = new File(shared, "restricted");
		if (!restricted.exists())
			restricted.mkdirs();
		
		File simpleServiceFile = new File(JWSystem.getAppFolder(), "SimpleService.exe");
		File targetFile = new File(restricted, "SimpleService.exe");
		
		try {
			FileUtil.copy(simpleServiceFile, targetFile);
		} catch (Throwable t) {
			
		}
		
		try {
			JWGenericOS.setReadableForAllUsersAndWait(restricted, true);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		return targetFile;
	}

	/**
	 * Removes the service for the current platform, using the service directory property to find
	 * the Windows descriptor; errors are recorded in failure.
	 */
	public void removeService() {
		
		println("[ManageRemoteAccessService] Removing service");
		String serviceDir = JWSystem.getAppLaunchProperty(PROPERTY_SERVICE_DIR);
		try {
			if(OS.isWindows())
			{
				File dotServiceFile = new File(serviceDir, "simplegateway.service");
				
				File simpleServiceFile = getSimpleServiceExe();
				WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
				manager.removeService(dotServiceFile);
				// Deletes the descriptor only after the service manager has removed the service it
				// describes.
				dotServiceFile.delete();
			}
			else if(OS.isMacOS())
			{
				// The finally block makes removal of the agent run even if unloading it throws.
				try {
					MacOSServiceManager.unloadAgent("com.quanevik.simplegateway", System.out);
				} finally {
					MacOSServiceManager.removeAgent("com.quanevik.simplegateway", System.out);
				}
			}
			else //linux
			{
				// The same four strings are passed to LinuxServiceManager wherever it is created
				// in this class.
				LinuxServiceManager manager = new LinuxServiceManager(
						"2 3 4 5", 
						"0 1 6", 
						"99", 
						"0");
				// Stops, then removes, with removal attempted even if stopping fails.
				try {
					manager.stop("simplegateway");
				} finally {
					manager.remove("simplegateway");
				}
			}
		} catch (Throwable t) {
			failure = t;
			printStackTrace(t);
		}
	}
	
	/**
	 * Returns the liveness file in the shared folder, creating it if absent, or returns null when
	 * creation throws. On macOS a newly created file is made writable for all users; a file that
	 * already exists is returned without changing its permissions.
	 */
	public static File getLivenessFile()
	{
		File livenessFile = new File(JWSystem.getAllAppVersionsSharedFolder(), "sgalive");
		if(!livenessFile.exists())
		{
			try {
				livenessFile.createNewFile();
				if(OS.isMacOS())
				{
					System.out.println("[SimpleGatewayService] Setting permissions for liveness file");
					try {
						JWGenericOS.setWritableForAllUsers(livenessFile, true);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return livenessFile;
	}

	/**
	 * Reads the three path properties and delegates to installSgService; the liveness file is
	 * created before installation starts.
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
	 * Static counterpart of removeService for callers without an instance. It throws instead of
	 * recording failure, leaves the Windows descriptor file in place, skips unloading the macOS
	 * agent, and on Linux skips remove if stop throws.
	 */
	public static void uninstallSgService(String serviceDir) throws Exception
	{
		if(OS.isWindows())
		{
			File dotServiceFile = new File(serviceDir, "simplegateway.service");
			File simpleServiceFile = getSimpleServiceExe();
			WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
			manager.removeService(dotServiceFile);
		}
		else if(OS.isMacOS())
		{
			MacOSServiceManager.removeAgent("com.quanevik.simplegateway", System.out);
		}
		else //linux
		{
			LinuxServiceManager manager = new LinuxServiceManager(
					"2 3 4 5", 
					"0 1 6", 
					"99", 
					"0");
			manager.stop("simplegateway");
			manager.remove("simplegateway");
		}
	}

	/**
	 * When false, the macOS branch skips installing the agent and only loads whatever agent is
	 * already present.
	 */
	private static final boolean OSX_USE_NATIVE_LAUNCHER_INSTEAD_OF_APP = true;
	/**
	 * Installs and starts the service for the current platform, with starterPath and stopperPath
	 * as the start and stop commands; exceptions propagate to the caller.
	 */
	public static void installSgService(String starterPath, String stopperPath, String serviceDir, File livenessFile) throws Exception
	{
		if(OS.isWindows())
		{
			File dotServiceFile = new File(serviceDir, "simplegateway.service");
			
			File simpleServiceFile = getSimpleServiceExe();
			
			WindowsServiceManager manager = new WindowsServiceManager(simpleServiceFile);
			// The descriptor names the service and carries the start and stop commands, each
			// paired with serviceDir, plus the liveness file.
			manager.writeDotServiceFile(
					dotServiceFile, 
					BuildConstants.REMOTE_ACCESS_SERVICE_NAME, 
					"The QuaneVik Remote Access Service registers this machine with a QuaneVik server in order to facilitate remote support.", 
					new File(serviceDir),
					starterPath,
					new File(serviceDir),
					stopperPath,
					false,
					false,
					livenessFile
				);
			// Removes any service already registered from this descriptor so the install below
			// starts fresh; errors are ignored because there may be nothing to remove.
			try {
				System.out.println("[SimpleGatewayServiceConfigure] Removing any existing Windows service");
				manager.removeService(dotServiceFile);
				System.out.println("[SimpleGatewayServiceConfigure] Done removing any existing Windows service");
			} catch (Throwable t) {
				
			}
			
			try {
				Thread.sleep(500);
			} catch (Throwable t) {
				
			}
			
			System.out.println("[SimpleGatewayServiceConfigure] Installing Windows service");
			manager.installService(dotServiceFile);
			System.out.println("[SimpleGatewayServiceConfigure] Done installing Windows service");
		}
		else if(OS.isMacOS())
		{
			System.out.println("[SimpleGatewayServiceConfigure] Installing OSX agent");
			
			if(OSX_USE_NATIVE_LAUNCHER_INSTEAD_OF_APP)
			{
				// starterPath is treated as a .app bundle here, and the agent runs the native
				// launcher inside it rather than the bundle itself.
				File launcher = JWMacOS.getNativeLauncherForDotApp(new File(starterPath));
				System.out.println("[SimpleGatewayServiceConfigure] Got native launcher " + launcher);
				
				// The agent is limited to the Aqua and LoginWindow session types, the launchd
				// names for user sessions and the login screen.
				MacOSServiceManager.installAgent(
						"com.quanevik.simplegateway",
						new String[] {
								launcher.getAbsolutePath()
						},
						new File(serviceDir),
						new String[] {"Aqua", "LoginWindow"},
						System.out,
						true
				);	
			}
			
			
			System.out.println("[SimpleGatewayServiceConfigure] Loading OSX agent");
			// Runs whether or not the agent was installed just above.
			MacOSServiceManager.loadAgent("com.quanevik.simplegateway", System.out);
			System.out.println("[SimpleGatewayServiceConfigure] Loaded OSX agent");
		}
		else //linux
		{
			// The service runs a generated wrapper that waits for an X display; if writing the
			// wrapper throws an IOException, starterPath is run directly instead.
			File waitForXLauncherScript = null;
			try {
				waitForXLauncherScript = createWaitForXScript(serviceDir, starterPath);
			} catch (IOException e) {
				e.printStackTrace();
				waitForXLauncherScript = new File(starterPath);
			}
			System.out.println("[SimpleGatewayServiceConfigure] Installing Linux service");
			LinuxServiceManager manager = new LinuxServiceManager(
					"2 3 4 5", 
					"0 1 6", 
					"99", 
					"0");
			// Each path is wrapped in double quotes so that a path containing spaces stays one
			// argument.
			manager.installAndStart(
					"simplegateway",
					"SimpleGateway remote access service",
					"\"" + waitForXLauncherScript.getAbsolutePath() + "\"",
					"\"" + stopperPath + "\"",
					"\"" + serviceDir + "\"",
					false
				);
			System.out.println("[SimpleGatewayServiceConfigure] Installed Linux service");
		};
		
	}
	
	/**
	 * Builds a bash script that loops forever. Each pass polls for an X server pid and exports
	 * XAUTHORITY from the server's command line. If the pid equals the previous one, the script
	 * sleeps 5 seconds. Otherwise it sets DISPLAY and runs startExec in the foreground. startExec
	 * is therefore launched once per X server pid, and again only when a new pid appears, for
	 * example after X restarts.
	 */
	private static File createWaitForXScript(String serviceDir, String startExec) throws IOException
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("#!/bin/bash\n");
		buffer.append("##############\n");
		buffer.append("# Pick up the X server pid, and sleep if it not up yet\n"); 
		buffer.append("##############\n");
		buffer.append("\n");
		buffer.append("oldXPid=\"-1\"\n"); 
		buffer.append("newXPid=\"\"\n");
		buffer.append("\n");
		buffer.append("getXPid()\n");
		buffer.append("{\n");
		buffer.append("	XPid=` `\n");
		buffer.append("	counter=0\n");
		buffer.append("	while [  -z \"$XPid\" ]\n");
		buffer.append("	do \n");
		// The pid comes from an X or Xorg process whose arguments contain auth; after 180
		// one-second tries the function gives up and returns an empty pid.
		buffer.append("		XPid=`ps ww -C X,Xorg | grep auth | awk '{ print $1 }'`\n");
		buffer.append("	\n");
		buffer.append("		##############\n");
		buffer.append("		# Timeout after 3 minutes\n");
		buffer.append("		##############\n");
		buffer.append("		counter=$(( $counter + 1 ))\n");
		buffer.append("		if [ \"$counter\" -eq 180 ]\n");
		buffer.append("		then\n");
		buffer.append("			break\n");
		buffer.append("		fi\n");
		buffer.append("		sleep 1\n");
		buffer.append("	done\n");
		buffer.append("	sleep 1\n");
		buffer.append("	echo $XPid\n");
		buffer.append("}\n");
		buffer.append("\n");
		buffer.append("getXAuthority()\n");
		buffer.append("{\n");
		buffer.append("	##############\n");
		buffer.append("	# Pickup the auth magic cookie from a ps scan\n");
		buffer.append("	##############\n");
		// Takes the path following -auth from the newest X process; the main loop exports it as
		// XAUTHORITY.
		buffer.append("	xauthority=`ps ww -C X,Xorg -o args= --sort=-stime | grep -m 1 -o '\\B[-]auth\\s*/\\S*' |  cut -d ' ' -f 2`\n");
		buffer.append("	echo $xauthority\n");
		buffer.append("}\n");
		buffer.append("\n");
		buffer.append("getDisplay()\n");
		buffer.append("{\n");
		buffer.append("	##############\n");
		buffer.append("	# Pickup the display from a ps scan\n");
		buffer.append("	##############\n");
		// The display is the first :N token on the newest X command line that has an -auth
		// argument.
		buffer.append("	display=`ps ww -C X,Xorg -o args= --sort=-stime | grep -m 1 '\\B[-]auth\\s*/\\S*' | grep -o '\\B[:][0-9]*' | head -n 1`\n");
		buffer.append("	echo $display\n");
		buffer.append("}\n");
		buffer.append("\n");
		buffer.append("getDisplayAlternative()\n");
		buffer.append("{\n");
		buffer.append("	##############\n");
		buffer.append("	# Pickup the display from a /tmp/.X11-unix scan\n");
		buffer.append("	##############\n");
		// Fallback when the command line has no display: socket names such as X0 in /tmp/.X11-unix
		// become :0.
		buffer.append("	display=`ls /tmp/.X11-unix | tr 'X' ':' | head -n 1`\n");
		buffer.append("	echo $display\n");
		buffer.append("}\n");
		buffer.append("\n");
		buffer.append("while [ 1 ]\n");
		buffer.append("do\n");
		buffer.append("	newXPid=`getXPid`\n");
		buffer.append("\n");
		buffer.append("	export XAUTHORITY=`getXAuthority`\n");
		// The A prefix keeps the comparison valid when either pid is empty.
		buffer.append("	if [ \"A$newXPid\" = \"A$oldXPid\" ]\n");
		buffer.append("	then\n");
		buffer.append("		sleep 5\n");
		buffer.append("	else\n");
		buffer.append("		echo \"[Remote Access] Detected XPid: $newXPid\"\n");
		buffer.append("		oldXPid=$newXPid\n");
		buffer.append("\n");
		buffer.append("		echo \"[Remote Access] Detected XAuthority: $XAUTHORITY\"\n");
		buffer.append("\n");
		buffer.append("		detectedDisplay=`getDisplay`\n");
		buffer.append("		if [ -z $detectedDisplay ]\n");
		buffer.append("		then\n");
		buffer.append("			detectedDisplay=`getDisplayAlternative`\n");
		buffer.append("		fi\n");
		buffer.append("		if [ -z $detectedDisplay ]\n");
		buffer.append("		then\n");
		// Last resort when neither scan finds a display.
		buffer.append("			detectedDisplay=\":0\"\n");
		buffer.append("		fi\n");
		buffer.append("		export DISPLAY=$detectedDisplay\n");
		buffer.append("		echo \"[Remote Access] Detected XDisplay: $DISPLAY\"\n");
		buffer.append("\n");
		buffer.append("		\"" + startExec + "\"\n");
		buffer.append("	fi\n");
		buffer.append("done\n");

		// With no service directory, the script is only printed and null is returned.
		if(serviceDir == null)
		{
			System.out.println(buffer);
			return null;
		}
		
		File serviceDirectory = new File(serviceDir);
		
		File launcherFile = new File(serviceDirectory, "service_launch.sh");
		FileOutputStream fout = new FileOutputStream(launcherFile);
		try {
			// Written as ISO-8859-1, so characters in startExec outside that set cannot be stored
			// unchanged.
			StreamUtils.writeStringISO88591WithoutSize(fout, buffer.toString());
		} finally {
			fout.close();
		}
		
		JWGenericOS.setReadableForAllUsers(launcherFile, false);
		return launcherFile;
	}
	
	/**
	 * Called when the channel closes; clearing messenger sends later log lines to standard output
	 * and stops the completion message from being sent.
	 */
	@Override
	public void closed() {
		if(messenger != null) { messenger.close(); }
		messenger = null;
	}
}
