package com.syrorio.sgateway;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.util.ErrorDialogs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.RootPaneContainer;

import dortanix.JWParameteriser;
import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWUninstallApp;
import dortanix.logging.ProcessResult;
import dortanix.updater.JWLaunchProperties;

import utils.files.PermissionsUtil;
import valriza.message.Message;
import utils.message.mappedfile.MFMessageHandler;
import utils.message.mappedfile.MessageHandler;
import utils.ostools.OS;
import utils.stream.MappedChannel;
import utils.string.HexData;
import utils.string.StringUtil;

/**
 * Manages silent and interactive installation, removal and configuration of the SG service
 */
public class SGServiceInstallationManager {
	/**
	 * Guards serviceInstallUninstallResult and the wait/notify handshake between a caller waiting
	 * for a request and the ServiceMessageHandler that answers it.
	 */
	private static final Object INSTALL_REMOVE_LOCK = new Object();
	/**
	 * Cleared before each request; only a result message sets it true, so a timeout, an error
	 * message or a closed channel all read as failure.
	 */
	private static boolean serviceInstallUninstallResult; // Used when performing an install/remove request on a thread
	private static boolean serviceRunning = false;

	public static boolean isServiceRunning() {
		return serviceRunning;
	}

	public static void setServiceRunning(boolean running) {
		serviceRunning = running;
	}

	private static boolean isSilentInstall(String[] args) {
		// Uninstall wins: arguments holding both "silent" and "uninstall" are treated as an
		// uninstall, never as an install.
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

	private static boolean getBooleanValue(String val) {
		// "yes", "ON", "True" and "true" give true; anything else, including "1" or "y", gives
		// false. Callers only pass non-null values.
		return val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("on") || Boolean.parseBoolean(val);
	}

	private static SilentInstallConfig getSilentInstallConfig(String[] args) {
		if (isSilentInstall(args)) {
			System.out.println("[SimpleGatewayServiceConfigure] Silent install (command line args)");

			SilentInstallConfig result = new SilentInstallConfig();
			result.silentInstallConfig = new SimpleGatewayConfig();

			String siName = null;
			String siHost = null;
			String siPassword = null;
			String siProxyHost = null;
			String siProxyPort = null;
			String siProxyUsername = null;
			String siProxyPassword = null;
			String siMonitor = null;
			String siScript = null;
			String siConfirm = null;
			long siConfirmTimeout = 0;
			String siShortcuts = null;

			// Starts at index 1, so the first argument is never parsed as a key.
			for (int i = 1; i < args.length; i++) {
				// Mask password values before logging the argument
				String argForLog = args[i];
				// Masks everything after the first '=' in any argument containing "PASSWORD=".
				// "/PROXYPASSWORD=abc" logs as "/PROXYPASSWORD=****", and "NAME=xPASSWORD=y" logs
				// as "NAME=****".
				if (argForLog.toUpperCase().contains("PASSWORD=")) {
					argForLog = argForLog.substring(0, argForLog.indexOf('=') + 1) + "****";
				}
				System.out.println("[SimpleGatewayServiceConfigure] ARG " + i + " [" + argForLog + "]");

				// Splits on the first '=' only, so values may contain '='. "PASSWORD=a=b" gives
				// the value "a=b". Keys are case-insensitive, and unknown keys are ignored.
				int eq = args[i].indexOf('=');
				if (eq != -1) {
					String key = args[i].substring(0, eq);
					String value = args[i].substring(eq + 1);
					// A leading slash is optional, so "/HOST=x" and "HOST=x" are the same.
					if (key.startsWith("/")) {
						key = key.substring(1);
					}

					if (key.equalsIgnoreCase("NAME")) {
						siName = value;
					} else if (key.equalsIgnoreCase("HOST")) {
						siHost = value;
					} else if (key.equalsIgnoreCase("PASSWORD")) {
						siPassword = value;
					} else if (key.equalsIgnoreCase("PROXYPORT")) {
						siProxyPort = value;
					} else if (key.equalsIgnoreCase("PROXYHOST")) {
						siProxyHost = value;
					} else if (key.equalsIgnoreCase("PROXYUSERNAME")) {
						siProxyUsername = value;
					} else if (key.equalsIgnoreCase("PROXYPASSWORD")) {
						siProxyPassword = value;
					} else if (key.equalsIgnoreCase("MONITOR")) {
						siMonitor = value;
					} else if (key.equalsIgnoreCase("SCRIPT")) {
						siScript = value;
					} else if (key.equalsIgnoreCase("CONFIRM")) {
						siConfirm = value;
					} else if (key.equalsIgnoreCase("SHORTCUTS")) {
						siShortcuts = value;
					} else if (key.equalsIgnoreCase("CONFIRM_TIMEOUT")) {
						try {
							siConfirmTimeout = Long.parseLong(value);
						} catch (Throwable t) {
							t.printStackTrace();
							siConfirmTimeout = 0;
						}
					}

				} else {
					String key = args[i];
					if (key.startsWith("/")) {
						key = key.substring(1);
					}

					// SHORTCUTS=... is applied after the loop, so it overrides NOSHORTCUTS
					// regardless of which comes first.
					if (key.equalsIgnoreCase("NOSHORTCUTS")) {
						result.installShortcuts = false;
					}
				}
			}

			if (siName != null) {
				result.silentInstallConfig.setName(siName);
			}

			if (siHost != null) {
				// No trimming is done: "a, b" yields ["a", " b"].
				if (siHost.indexOf(',') == -1) {
					// Only one URL
					result.silentInstallConfig.setURLs(new String[]{siHost});
				} else {
					// Break up and store as array
					result.silentInstallConfig.setURLs(siHost.split("\\,"));
				}
			} else {
				// No host was supplied => use default
				SimpleGatewayServiceConfigure.setDefaultHostname(result.silentInstallConfig);
			}

			if (siPassword != null) {
				result.silentInstallConfig.setPassword(siPassword);
			}

			// PROXYPORT is read only together with PROXYHOST and must then be a whole number.
			// PROXYPORT given alone is ignored.
			if (siProxyHost != null) {
				result.silentInstallConfig.setProxyHost(siProxyHost);
				result.silentInstallConfig.setProxyPort(Integer.parseInt(siProxyPort));
			}

			if (siProxyUsername != null) {
				result.silentInstallConfig.setProxyUser(siProxyUsername);
			}

			if (siProxyPassword != null) {
				result.silentInstallConfig.setProxyPass(siProxyPassword);
			}

			if (siMonitor != null) {
				result.silentInstallConfig.setAllowMonitoring(getBooleanValue(siMonitor));
			}

			if (siScript != null) {
				result.silentInstallConfig.setAllowScripting(getBooleanValue(siScript));
			}

			if (siConfirm != null) {
				result.silentInstallConfig.setRequireSessionConfirmation(getBooleanValue(siConfirm), siConfirmTimeout);
			}

			if (siShortcuts != null) {
				result.installShortcuts = getBooleanValue(siShortcuts);
			}

			return result;

		} else if (StringUtil.stringIsTrue(JWSystem.getAppLaunchProperty("sg_silent_install"))) {
			String entireConfigXML = JWSystem.getAppLaunchProperty("sg_silent_install_config_xml");
			if (entireConfigXML != null && entireConfigXML.length() > 0) {
				System.out.println("[SimpleGatewayServiceConfigure] Silent install (launch properties)");

				// The property holds the config XML hex-encoded. A failure while decoding or
				// parsing returns null, which makes handleSilentInstall do nothing.
				byte[] xml = HexData.hexStringToByteArray(JWSystem.getAppLaunchProperty("sg_silent_install_config_xml"));
				try {
					SilentInstallConfig result = new SilentInstallConfig();
					result.silentInstallConfig = new SimpleGatewayConfig(xml);
					result.installShortcuts = SGParameters.writeShortcuts();
					return result;

				} catch (Exception x) {
					x.printStackTrace();
					return null;
				}

			} else {
				// With no whole-config XML, the config is built from individual launch properties
				// on top of the defaults.
				System.out.println("[SimpleGatewayServiceConfigure] Silent install (individual launch properties)");

				SilentInstallConfig result = new SilentInstallConfig();
				result.silentInstallConfig = new SimpleGatewayConfig();
				result.installShortcuts = SGParameters.writeShortcuts();

				SGParameters.updateSGConfigWithLaunchProperties(result.silentInstallConfig);
				return result;
			}


		} else {
			// A null return means this is not a silent install.
			return null;
		}
	}

	public static void handleSilentInstall(String[] args) {
		// When this is not a silent install, the method returns normally. Otherwise it always ends
		// the process: exit code 0 on success, 1 on any exception.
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
				} else {
					System.out.println("[SimpleGatewayServiceConfigure] NOT setting up install shortcuts");

					/*
					 * Remove the standard shortcuts, but still save the launchers into the shared folder
					 */
					JWInstallApp.removeAllStandardShortcuts();
					// Even with shortcuts turned off, the launchers are still written into the
					// shared folder.
					silentlySetupShortcuts(JWSystem.getAllAppVersionsSharedFolder());
				}

				System.out.println("[SimpleGatewayServiceConfigure] Silent install and config adjustments complete");

				//noinspection CallToSystemExit
				System.exit(0);

			} catch (Exception x) {
				x.printStackTrace();

				//noinspection CallToSystemExit
				System.exit(1);
			}
		}
	}

	public static void handleSilentUninstall(String[] args) {
		if (isSilentUninstall(args)) {
			try {
				// The exit code is 0 only when the elevated uninstall process launched.
				ProcessResult processResult = UninstallRemoteAccessService.elevateProcessToRequestUninstall(null);
				System.out.println(processResult);

				System.out.println("[SimpleGatewayServiceConfigure] Silent uninstall complete");

				//noinspection CallToSystemExit
				System.exit(0);

			} catch (Exception x) {
				x.printStackTrace();

				//noinspection CallToSystemExit
				System.exit(1);
			}
		}
	}

	private static void silentlySetupShortcuts(File targetFolder) throws IOException {
		// These are this app's own launch properties, adapted so the shortcuts open the
		// configuration UI instead of repeating a silent or headless install.
		Properties lprops = JWLaunchProperties.getAsProperties();

		/*
		 * Ensure we don't pass show_no_ui so the launched copy of the app shows the config UI
		 */
		lprops.setProperty("show_no_ui", "false");

		SimpleGatewayServiceConfigure.stripSilentAndHeadlessInstallProperties(lprops);

		/*
		 * targetFolder may be null; on macOS a config launcher is always saved out as well
		 */
		JWInstallApp.setupAllStandardShortcutsInFolder(true, targetFolder);
		if (OS.isMacOS()) {
			System.out.println("[SimpleGatewayServiceConfigure] Setting up config launcher in /Applications");
			// With no target folder, the macOS config launcher goes to /Applications.
			if (targetFolder == null) {
				JWSystem.saveLauncherShortcutForVirtualApp(new File("/Applications"), "Remote Access Configure", JWSystem.getMyAppName(), lprops, false);

			} else {
				JWSystem.saveLauncherShortcutForVirtualApp(targetFolder, "Remote Access Configure", JWSystem.getMyAppName(), lprops, false);
			}
		} else {
			System.out.println("[SimpleGatewayServiceConfigure] Overwriting default shortcut launcher with config launcher (vs silent install) launch properties");

			/*
			 * Default shortcut launcher on Windows or Linux
			 */
			File deflauncher = JWInstallApp.getWindowsOrLinuxShortcutLauncherFile();

			/*
			 * Rewrite the default launcher's parameters with the config launch properties
			 */
			JWParameteriser jwp = new JWParameteriser();
			// Rewrites the parameters of the existing default launcher file in place.
			jwp.setParameters(lprops, deflauncher, true);
		}
	}

	private static void silentlySetupShortcuts() throws IOException {
		silentlySetupShortcuts(null);
	}

	private static void silentlyInstallService(SimpleGatewayConfig config) throws Exception {
		System.out.println("[SimpleGatewayServiceConfigure] Install service requested");

		File configFile = SimpleGatewayConfig.getConfigLocation().getAbsoluteFile();
		// The config is saved before any launcher or service is created, so the later steps see
		// the final config.
		config.save(configFile, true);

		System.out.println("[SimpleGatewayServiceConfigure] Config saved");

		if (OS.isMacOS()) {
			System.out.println("[SimpleGatewayServiceConfigure] macOS - making config writable");
			JWGenericOS.setWritableForAllUsers(configFile, true);
		}

		System.out.println("[SimpleGatewayServiceConfigure] Creating launcher");
		File targetDirectory = getServiceLauncherShortcutDirectory();
		File starter = getOrCreateSgServiceStartLauncher();
		File stopper = getOrCreateSgServiceStopLauncher();

		/*
		 * If no update URL is set, derive one from the first configured URL
		 */
		//noinspection ConstantConditions
		if (JWSystem.getUpdateURL().length() <= 1) {
			String url = config.getRawURLs()[0];

			System.out.println("[SimpleGatewayServiceConfigure] Overriding bundle update URL with " + url);

			JWSystem.overrideSourceLauncherUpdateURL(getUpdateUrlFromShUrl(url));
		}

		System.out.println("[SimpleGatewayServiceConfigure] Installing SG service");
		String startPath, stopPath;

		/*
		 * Cope with whitespace in path on Windows: wrap it in quotes
		 */
		if (OS.isWindows()) {
			// Paths are quoted on Windows so that a path with spaces stays a single argument.
			// Other platforms pass them bare.
			startPath = "\"" + starter.getCanonicalPath() + "\"";
			stopPath = "\"" + stopper.getCanonicalPath() + "\"";
		} else {
			startPath = starter.getCanonicalPath();
			stopPath = stopper.getCanonicalPath();
		}
		ManageRemoteAccessService.installSgService(startPath, stopPath, targetDirectory.getCanonicalPath(), ManageRemoteAccessService.getLivenessFile());

		System.out.println("[SimpleGatewayServiceConfigure] Done installing SG service");
	}

	public static void stopRunningSGService() throws Exception {
		System.out.println("[SimpleGatewayServiceConfigure] Stopping running service now");

		Properties properties = new Properties();
		properties.setProperty("show_no_ui", "true");
		JWSystem.forkVirtualApp("Stop Remote Access Service", properties, null, false, false);
	}

	private static File getServiceLauncherShortcutDirectory() {
		File parentDirectory = JWSystem.getAllAppVersionsSharedFolder();
		@SuppressWarnings("UnnecessaryLocalVariable") File targetDirectory = new File(parentDirectory, "SimpleGatewayService");
		return targetDirectory;
	}

	@SuppressWarnings("SameParameterValue")
	private static File getOrCreateSgServiceStartLauncher() throws IOException {
		return getOrCreateSgServiceLauncher("SimpleGatewayService", "Remote Access Service");
	}

	@SuppressWarnings("SameParameterValue")
	private static File getOrCreateSgServiceStopLauncher() throws IOException {
		return getOrCreateSgServiceLauncher("StopSimpleGatewayService", "Stop Remote Access Service");
	}

	private static File getOrCreateSgServiceLauncher(String shortcutName, String vapp) throws IOException {
		File targetDirectory = getServiceLauncherShortcutDirectory();
		if (!targetDirectory.exists()) {
			targetDirectory.mkdirs();
			// The all-users write permission is applied only when the directory is newly created
			// here.
			JWGenericOS.setWritableForAllUsers(targetDirectory, true);
		}

		Properties serviceProperties = new Properties();
		serviceProperties.setProperty("show_no_ui", "true");

		/*
		 * Honour the force spawn property on Windows for service start/stop launchers.
		 */
		if (OS.isWindows()) {
			serviceProperties.setProperty("force_spawn", "true");
		}

		System.out.println("[SimpleGatewayServiceConfigure] Creating " + shortcutName + " launcher shortcut for Remote Access Service virtual app (" + vapp + ")");

		// The launcher is made readable for all users each time it is written.
		File launcher = JWSystem.saveLauncherShortcutForVirtualApp(targetDirectory, shortcutName, vapp, serviceProperties, false);
		JWGenericOS.setReadableForAllUsers(launcher, true);
		return launcher;
	}

	public static void silentlyUninstallService() throws Exception {
		System.out.println("[SimpleGatewayServiceConfigure] Uninstall service requested");
		File targetDirectory = getServiceLauncherShortcutDirectory();
		ManageRemoteAccessService.uninstallSgService(targetDirectory.getCanonicalPath());
	}

	public static void silentlyDeleteShortcuts() throws IOException {
		JWUninstallApp.removeAllStandardShortcuts(true);
	}

	/*
	 * Creates the service start/stop launchers and asks the manage service virtual app to install the service,
	 * passing it the launcher paths. Blocks until a result arrives or the wait times out.
	 * Returns true if successful
	 */
	static boolean installService(RootPaneContainer rpc) throws Exception {
		System.out.println("[SimpleGatewayServiceConfigure] Install service requested");
		File starter = getOrCreateSgServiceStartLauncher();
		File stopper = getOrCreateSgServiceStopLauncher();
		serviceInstallUninstallResult = false;

		synchronized (INSTALL_REMOVE_LOCK) {
			System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");

			Properties lprops = new Properties();
			if (OS.isWindows()) {
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, "\"" + starter.getCanonicalPath() + "\"");
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, "\"" + stopper.getCanonicalPath() + "\"");
			} else {
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
			}
			// The virtual app is forked while the lock is held. A handler replying on another
			// thread blocks on the lock until wait() releases it, so a quick reply's notify is not
			// lost. If nothing arrives within 30000 ms, wait() returns with the result still
			// false.
			initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_INSTALL, new ServiceMessageHandler(rpc));

			/*
			 Wait for the handler, which exits when the service install/uninstall completes (i.e. result message sent)
			 Since it can take some time (depending on the machine accepting the elevation) we wait a while before
			 failing (which also happens automatically on channel close, should that occur)
			 */
			INSTALL_REMOVE_LOCK.wait(30000);
		}

		/*
		 If the install or removal was successful, flip the service running state
		 */
		if (serviceInstallUninstallResult) {
			// The state is flipped rather than set, and only after success. ServiceMessageHandler
			// reads serviceRunning to choose between the install and removal error texts, so it
			// must still hold the pre-request state while a request is in flight.
			serviceRunning = !serviceRunning;
		}

		return serviceInstallUninstallResult;
	}

	/*
	 * Asks the manage service virtual app to remove the service
	 * This method blocks until it is complete (or the wait times out) and returns true if successful
	 */
	public static boolean removeService(RootPaneContainer rpc) throws Exception {
		serviceInstallUninstallResult = false;
		File targetDirectory = getServiceLauncherShortcutDirectory();
		// Removal uses the existing launcher locations and never creates launchers.
		File starter = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "SimpleGatewayService");
		File stopper = JWSystem.getLauncherLocationForVirtualApp(targetDirectory, "StopSimpleGatewayService");

		synchronized (INSTALL_REMOVE_LOCK) {
			Properties lprops = new Properties();
			if (OS.isWindows()) {
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, "\"" + starter.getCanonicalPath() + "\"");
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, "\"" + stopper.getCanonicalPath() + "\"");
			} else {
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_START_LAUNCHER_PATH, starter.getCanonicalPath());
				lprops.setProperty(ManageRemoteAccessService.PROPERTY_STOP_LAUNCHER_PATH, stopper.getCanonicalPath());
			}
			initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_REMOVE, new ServiceMessageHandler(rpc));

			/*
			Wait for the handler, which exits when the service install/uninstall completes (i.e. result message sent)
			Since it can take some time (depending on the machine accepting the elevation) we wait a while before
			failing (which also happens automatically on channel close, should that occur)
			*/
			INSTALL_REMOVE_LOCK.wait(30000);

		}
		/*
		If the install or removal was successful, flip the service running state
		 */
		if (serviceInstallUninstallResult) {
			serviceRunning = !serviceRunning;
		}

		return serviceInstallUninstallResult;
	}


	/*
	 * Forks the virtual app that performs the requested service action and opens a mapped-file channel to it
	 * as server, passing incoming messages to the supplied handler
	 */
	public static void initManageServiceVirtualApp(Properties properties, String action, MessageHandler handler) throws Exception {
		File targetDirectory = getServiceLauncherShortcutDirectory();
		properties.setProperty(ManageRemoteAccessService.PROPERTY_ACTION, action);
		properties.setProperty(ManageRemoteAccessService.PROPERTY_SERVICE_DIR, targetDirectory.getCanonicalPath());
		properties.setProperty("show_no_ui", "true");

		// The two temp files form the mapped channel. Their paths are passed to the forked app as
		// launch properties, so the files must exist before the fork.
		File serverFile = File.createTempFile("managera", "server");
		PermissionsUtil.setRecursiveFullPermissions(serverFile.getAbsolutePath());
		File clientFile = File.createTempFile("managera", "client");
		PermissionsUtil.setRecursiveFullPermissions(clientFile.getAbsolutePath());
		properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_SERVER, serverFile.getAbsolutePath());
		properties.setProperty(ManageRemoteAccessService.PROPERTY_CHANNEL_CLIENT, clientFile.getAbsolutePath());

		System.out.println("[SimpleGatewayServiceConfigure] Forking manage remote access service virtual app");
		JWSystem.forkVirtualApp("Manage Remote Access Service", properties, null, true, false);

		System.out.println("[SimpleGatewayServiceConfigure] Opening communication channel as server");
		MappedChannel openAsServer = MappedChannel.openAsServer(serverFile, clientFile, 30000);

		System.out.println("[SimpleGatewayServiceConfigure] Initialising message handler");
		// From here on, replies arrive through the handler. The caller learns the outcome only
		// through the lock handshake.
		new MFMessageHandler(openAsServer, handler);
	}


	/*
	 * Our Message Handler
	 */
	static class ServiceMessageHandler implements MessageHandler {
		private RootPaneContainer rpc;

		public ServiceMessageHandler(RootPaneContainer rpc) {
			this.rpc = rpc;
		}

		public void handleMessage(Message m) {
			switch (m.getType()) {
				// Only these two message types are acted on; any other type is ignored and wakes
				// no waiter.
				case 655361: // result
					synchronized (INSTALL_REMOVE_LOCK) {
						serviceInstallUninstallResult = true;
						INSTALL_REMOVE_LOCK.notify();
					}

					break;

				case 655362: // error
					String message = m.getAsString(0);
					String details = m.getAsString(1);

					ErrorDialogs.ErrorGlassDialog egd;
					// Derived from serviceRunning, not from the request. During a saveConfig
					// request this picks the install text when the service is stopped and the
					// removal text when it is running.
					boolean amInstalling = !serviceRunning;
					if (amInstalling) {
						egd = new ErrorDialogs.ErrorGlassDialog(rpc, Language.get("SERVICE_INSTALL_TITLE"));
						egd.setText(Language.get("ERROR_INSTALLING_SERVICE_HEADER"), message, details);
					} else {
						egd = new ErrorDialogs.ErrorGlassDialog(rpc, Language.get("SERVICE_INSTALL_TITLE"));
						egd.setText(Language.get("ERROR_REMOVING_SERVICE_HEADER"), message, details);
					}
					egd.showDialog();

					synchronized (INSTALL_REMOVE_LOCK) {
						serviceInstallUninstallResult = false;
						INSTALL_REMOVE_LOCK.notify();
					}

					break;
			}
		}

		/**
		 * A closed channel counts as failure and wakes any waiting caller.
		 */
		public void closed() {
			synchronized (INSTALL_REMOVE_LOCK) {
				System.out.println("[ServiceMessageHandler] Closing channel");
				serviceInstallUninstallResult = false;
				INSTALL_REMOVE_LOCK.notify();
			}
		}
	}


	public static URL getUpdateUrlFromShUrl(String shurl) throws MalformedURLException {
		if (shurl.startsWith("udp:")) {
			shurl = SGHttpsUtil.getRequiredHttpProtocol() + ":" + shurl.substring(4);
		}

		if (!shurl.endsWith("/")) {
			shurl += "/";
		}

		shurl += "access";

		return new URL(shurl);
	}

	/*
	 * Saves the supplied configuration to the given config file via the manage service virtual app
	 */
	public static void saveConfig(SimpleGatewayConfig config, File configFile, RootPaneContainer rpc) throws Exception {
		// This request's outcome is not returned to the caller. The shared result is reset and the
		// caller waits at most 30000 ms, like install and remove.
		serviceInstallUninstallResult = false;

		synchronized (INSTALL_REMOVE_LOCK) {
			Properties lprops = new Properties();

			/*
			 * Set the config file path in the target virtual app, serialise the supplied config and set its XML (as hex) in a property,
			 * then call the manage service virtual app
			 */
			lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE, configFile.getCanonicalPath());

			// The XML travels hex-encoded in a launch property, the same form read back from
			// sg_silent_install_config_xml.
			String hexData = HexData.byteArrayToHexString(config.save(true));
			lprops.setProperty(ManageRemoteAccessService.PROPERTY_CONFIG_FILE_XML, hexData);

			System.out.println("[SimpleGatewayServiceConfigure] Set config (" + hexData.length() + " hex chars)");

			System.out.println("[SimpleGatewayServiceConfigure] Initialising manage service virtual app");
			initManageServiceVirtualApp(lprops, ManageRemoteAccessService.VALUE_ACTION_SAVECONFIG, new ServiceMessageHandler(rpc));

			/*
			Wait for the handler, which exits when the request completes (i.e. result message sent)
			Since it can take some time we wait a while before failing (which also happens automatically
			on channel close, should that occur)
			*/
			INSTALL_REMOVE_LOCK.wait(30000);
		}
	}
}
