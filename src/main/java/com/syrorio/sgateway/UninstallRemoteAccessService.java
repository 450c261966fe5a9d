package com.syrorio.sgateway;

import java.util.Properties;

import dortanix.jwutils.JWLauncher;
import dortanix.jwutils.JWLogging;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.JWUninstallApp;
import dortanix.logging.LogPoller;
import dortanix.logging.ProcessResult;

/**
 * Class for uninstalling the remote access service
 * 
 */
public class UninstallRemoteAccessService {
	/**
	 * The forked process's main checks these launch property keys to pick its branch; full
	 * uninstall is checked first, so it wins if both are set.
	 */
	public static final String ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL = "ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL";
	public static final String ELEVATED_ALREADY_SO_REMOVE_BITS = "ELEVATED_ALREADY_SO_REMOVE_BITS";
	
	public static int LAUNCHED_OK = 0;
	
	/**
	 * When true, the parent cancels the uninstall after removing the elevated bits, so the bundle
	 * files stay in place.
	 */
	public static boolean TESTING_NOUNINSTALL = false;
	
	/**
	 * Forks the uninstall app to do the full uninstall, elevating to root
	 * automatically if a password is given
	 * 
	 */
	public static ProcessResult elevateProcessToRequestUninstall(String elev_pass) throws Exception {
		Properties lprops = new Properties();
		lprops.setProperty(ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL, "true");
		
		lprops.setProperty("show_no_ui", "true");
		
		if (elev_pass != null) {
			JWLauncher.setElevateToRootAutomatically(lprops, elev_pass);
		}
		
		 JWLauncher.setCreateDebugLogsUntil(lprops,
		 System.currentTimeMillis() + 300000);
		
		System.out.println("[MiniController] Forking uninstall request (may auto-elevate)");
		
		// One millisecond earlier, so a result written in the same millisecond as the fork still
		// counts as after this time.
		long time = System.currentTimeMillis() - 1;
		// The poller exists before the fork, so a child that reports quickly is not missed.
		LogPoller lp = JWLogging.newLogPoller();
		lp.returnResultsAfter(time);
		
		JWSystem.forkVirtualApp("DortaNixPostUninstallApp", lprops, null, true, false);
		lp.addReturnOnLaunchedOkCase("DortaNixPostUninstallApp");

		// Waits up to 90 s. The result may be a crash rather than a launch, which throws too.
		ProcessResult result = lp.waitForResult(90000);
		if (result == null) {
			throw new Exception("Timed out waiting for the elevated uninstallation process to launch");
		} else if (!result.isLaunchedOK()) {
			throw new Exception("Elevated uninstallation process did not launch");
		} else {
			return result;
		}
	}

	/**
	 * Shows a dialog to elevate to admin / root, then forks a process at that
	 * permission level to remove the few bits of the bundle that need it (eg
	 * the SG service installation and shortcuts) and waits for its result
	 * 
	 */
	public static void elevateProcessToRemoveBitsAndWait() throws Exception {
		Properties lprops = new Properties();
		lprops.setProperty(ELEVATED_ALREADY_SO_REMOVE_BITS, "true");
		lprops.setProperty("show_no_ui", "true");
		JWLauncher.setElevateToAdminOrRootViaDialog(lprops);
		JWLauncher.setCreateDebugLogsUntil(lprops, System.currentTimeMillis() + 300000);
		
		System.out.println("[UninstallRemoteAccessService] Forking uninstall request (may request elevation via dialog)");
		
		// Same timing rule as the full-uninstall request: the poller and start time are set before
		// forking.
		long time = System.currentTimeMillis() - 1;
		LogPoller lp = JWLogging.newLogPoller();
		System.out.println("[UninstallRemoteAccessService] Waiting for result after " + time);
		lp.returnResultsAfter(time);
		
		JWSystem.forkVirtualApp("DortaNixPostUninstallApp", lprops, null, true, false);
		lp.addReturnOnLaunchedOkCase("DortaNixPostUninstallApp");
		
		// Wait for confirmation that the process launched (or there was an error)
		ProcessResult result = lp.waitForResult(90000);
		if (result == null) {
			throw new Exception("Timed out waiting for the elevated uninstallation process to launch");
		} else {
			if (result.isLaunchedOK()) {
				// Got confirmation that the process ran, wait for a SUCCESS or ERROR result now
				lp = JWLogging.newLogPoller();
				// Reuses the original start time, so a success or error written before this second
				// poller existed is still seen.
				lp.returnResultsAfter(time);
				lp.addReturnOnErrorCase("DortaNixPostUninstallApp");
				lp.addReturnOnSuccessCase("DortaNixPostUninstallApp");
				// Up to 5 minutes (300000 ms), the same window the child's debug logs were enabled
				// for.
				result = lp.waitForResult(300000);
				if (result == null) {
					throw new Exception("Timed out waiting for a result from the elevated uninstallation process");
				} else if (result.isError()) {
					throw new Exception("Elevated uninstallation process failed");
				} else {
					return; // Success
				}
			} else {
				throw new Exception("Elevated uninstallation process did not launch");
			}
		}
	}

	public static void main(String[] args) {
		if (JWSystem.getAppLaunchProperty(ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL).length() > 0) {
			System.out.println("[MiniController] Elevated and asked to remove the entire bundle");
			// Elevation has already occurred and we were asked to do the full uninstall of the app
			try {
				JWLogging.writeProcessResult(4);
				
				// Pause so the polling side picks up that we're still running
				Thread.sleep(LogPoller.POLL_FREQ * 3);
				
				// Do additional uninstallation steps that need to be done first while elevated
				removeElevatedBits();
				
				// Do uninstallation of bundle files etc
				JWUninstallApp.doUninstallOfEntireBundle(false);
				System.exit(0);
			} catch (Exception x) {
				x.printStackTrace();
			}
		} else if (JWSystem.getAppLaunchProperty(ELEVATED_ALREADY_SO_REMOVE_BITS).length() > 0) {
			System.out.println("[MiniController] Elevated and asked to remove just the non-standard parts of the bundle (uninstall service etc)");
			// Elevated but only to remove the service and shortcuts
			try {
				JWLogging.writeProcessResult(4);
				
				removeElevatedBits();
				
				JWLogging.writeProcessResult(1);
				
				System.exit(0);
			} catch (Exception x) {
				x.printStackTrace();
				JWLogging.appendProcessTrace(x);
				JWLogging.writeProcessResult(2);
			}
		} else {
			// Neither elevation property is set, so this is the first, unelevated run.
			System.out.println("[MiniController] GU requesting that we uninstall, will elevate to remove difficult bits");
			// Asked by GU to do a full uninstall. Elevate if needed but only to remove the difficult bits
			try {
				elevateProcessToRemoveBitsAndWait();
				System.out.println("[MiniController] Difficult bits removed, will tell GU to continue with full bundle delete");
				if (TESTING_NOUNINSTALL) {
					JWUninstallApp.exitJvm_CancelUninstall();
				} else {
					// Tell GU to do the additional uninstallation steps (deleting files etc)
					JWUninstallApp.exitJvm_DoUninstall();
				}
			} catch (Exception x) {
				x.printStackTrace();
				// Cancelling here keeps the bundle files while the service or shortcuts may still
				// be installed.
				System.out.println("[MiniController] Difficult bits were not removed, will tell GU to cancel the uninstall");
				// Couldn't remove the difficult bits, so cancel the uninstall
				JWUninstallApp.exitJvm_CancelUninstall();
			}
		}
	}

	/**
	 * Service uninstall and shortcut failures propagate and fail the elevated step. A failure to
	 * stop a running instance is only printed.
	 */
	private static void removeElevatedBits() throws Exception {
		System.out.println("[UninstallRemoteAccessService] Uninstalling the SG service");
		SGServiceInstallationManager.silentlyUninstallService();
		
		System.out.println("[UninstallRemoteAccessService] Removing the shortcuts / launchers");
		SGServiceInstallationManager.silentlyDeleteShortcuts();
		
		try {
			// Shut down a running instance of the service, if there is one
			System.out.println("[UninstallRemoteAccessService] Stopping the SG service (if it is still running)");
			SimpleGatewayServiceStop.stopService(true, false);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
