package dortanix.jwutils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dortanix.updater.JWLaunchProperties;

/**
 * Stand-in for the launcher's install API for a bundle's post-install app. The standard shortcut
 * of a bundle is a launcher (see JWSystem) in the "shortcuts" folder beside the app folder; the
 * chosen language is kept in the shared folder. The exitJvm_ calls end the app with the step done
 * that the launcher would do next.
 */
public class JWInstallApp {

	static File getStandardShortcutsFolder() {
		return new File(JWSystem.getAppFolder().getAbsoluteFile().getParentFile(), "shortcuts");
	}

	public static File getWindowsOrLinuxShortcutLauncherFile() {
		return JWSystem.getLauncherLocationForVirtualApp(getStandardShortcutsFolder(), JWSystem.getAppBundleName());
	}

	/** Writes the bundle's launcher into the folder, keeping one already there unless overwrite */
	public static void setupAllStandardShortcutsInFolder(boolean overwrite, File folder) throws IOException {
		String bundle = JWSystem.getAppBundleName();
		if (overwrite || !JWSystem.getLauncherLocationForVirtualApp(folder, bundle).exists())
			JWSystem.saveLauncherShortcutForVirtualApp(folder, bundle, bundle, JWLaunchProperties.getAsProperties(), false);
	}

	public static void removeAllStandardShortcuts() {
		getWindowsOrLinuxShortcutLauncherFile().delete();
	}

	/** The version shortcut lives in the Windows registry, which is not on this machine */
	public static void updateVersionShortcutInRegistry(String version) {
		throw JWGenericOS.lacking("updateVersionShortcutInRegistry");
	}

	private static File getLanguageFile() {
		return new File(JWSystem.getAllAppVersionsSharedFolder(), "chosen_language");
	}

	/** @return the language the user chose, or null if none was chosen */
	public static String getChosenLanguage() throws IOException {
		File f = getLanguageFile();
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
	}

	public static void setChosenLanguage(String language) throws IOException {
		Files.write(getLanguageFile().toPath(), language.getBytes(StandardCharsets.UTF_8));
	}

	/** Ends the app after the standard setup; a failed setup ends it with exit code 1 */
	public static void exitJvm_ContinueAndPerformStandardSetup() {
		try {
			setupAllStandardShortcutsInFolder(true, getStandardShortcutsFolder());
		} catch (IOException x) {
			x.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	public static void exitJvm_ContinueAndSkipStandardSetup() {
		System.exit(0);
	}
}
