package com.syrorio.shelp.util;

import utils.ostools.RunCommandGetOutput;

/**
 * The macOS privacy permissions (accessibility and screen recording) the remote control needs.
 * The checks and prompts run in the app itself, started through its launcher with a privacy
 * action; a check's return code holds one bit per permission: 1 for screen recording, 2 for
 * accessibility.
 */
public class MacOSPrivacyUtil {
	private static final int SCREEN_RECORDING = 1;
	private static final int ACCESSIBILITY = 2;

	public static boolean hasScreenRecordingPermissions(int returnCode) {
		return returnCode >= 0 && (returnCode & SCREEN_RECORDING) != 0;
	}

	public static boolean hasAccessibilityPermissions(int returnCode) {
		return returnCode >= 0 && (returnCode & ACCESSIBILITY) != 0;
	}

	/** Makes macOS ask again for the permission, by clearing what the user chose before. */
	public static void resetAccessibilityFor(String bundleID) {
		reset("Accessibility", bundleID);
	}

	public static void resetScreenCaptureFor(String bundleID) {
		reset("ScreenCapture", bundleID);
	}

	private static void reset(String service, String bundleID) {
		try {
			RunCommandGetOutput.getReturnCode(new String[] { "tccutil", "reset", service, bundleID });
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static String[] launch(String launcherPath, String action, boolean remoteAccess) {
		return new String[] { launcherPath, "-macosprivacy", action, remoteAccess ? "remoteaccess" : "remotesupport" };
	}

	public static String[] getCommandToLaunchToCheckPermissions(String launcherPath, boolean remoteAccess) {
		return launch(launcherPath, "check", remoteAccess);
	}

	public static String[] getCommandToLaunchToRequestAccessibility(String launcherPath, boolean remoteAccess) {
		return launch(launcherPath, "requestaccessibility", remoteAccess);
	}

	public static String[] getCommandToLaunchToRequestScreenCapture(String launcherPath, boolean remoteAccess) {
		return launch(launcherPath, "requestscreencapture", remoteAccess);
	}

	public static String[] getCommandToLaunchToShowAccessibilityPrompt(String launcherPath, boolean remoteAccess) {
		return launch(launcherPath, "promptaccessibility", remoteAccess);
	}

	public static String[] getCommandToLaunchToShowCapturePrompt(String launcherPath, boolean remoteAccess) {
		return launch(launcherPath, "promptscreencapture", remoteAccess);
	}
}
