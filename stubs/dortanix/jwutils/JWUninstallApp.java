package dortanix.jwutils;

import java.io.File;

import dortanix.updater.JWApp;

/**
 * Stand-in for the launcher's uninstall API for a bundle's uninstall app. Uninstalling a bundle
 * removes its launch file and standard shortcut (see AllPlatformWrapper, JWInstallApp).
 */
public class JWUninstallApp {

	public static void removeAllStandardShortcuts(boolean allUsers) {
		JWInstallApp.removeAllStandardShortcuts();
	}

	/** @param removeSharedFiles also delete the files shared by all versions */
	public static void doUninstallOfEntireBundle(boolean removeSharedFiles) {
		File master = JWSystem.getAppFolder().getAbsoluteFile().getParentFile();
		new File(JWApp.getJWAppsFolder(master), JWSystem.getAppBundleName() + ".launch").delete();
		JWInstallApp.removeAllStandardShortcuts();
		if (removeSharedFiles)
			delete(JWSystem.getAllAppVersionsSharedFolder());
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		f.delete();
	}

	/** Ends the uninstall app, leaving the bundle installed */
	public static void exitJvm_CancelUninstall() {
		System.exit(1);
	}

	/** Ends the uninstall app after removing the bundle */
	public static void exitJvm_DoUninstall() {
		doUninstallOfEntireBundle(false);
		System.exit(0);
	}
}
