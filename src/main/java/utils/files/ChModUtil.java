/*
 * Runs chmod -R a+r on a file or directory tree when running on macOS, unless the
 * quanevik.disable_chmod system property is set to any value; every failure is printed and
 * swallowed, so callers never see an exception.
 */
package utils.files;

import java.io.File;
import java.io.IOException;

import utils.progtools.ProcessPrinter;

import utils.ostools.OS;

public class ChModUtil {

	private static void chmodReadForAll(File file) throws IOException {
		System.out.println("[ChModUtil] Managing read only permissions for " + file);
		// The process is not waited on, so the call can return before the permissions have
		// changed.
		Process p = Runtime.getRuntime().exec(new String[] { "chmod", "-R", "a+r", file.getAbsolutePath() });
		new ProcessPrinter(p, System.out, System.err);
	}

	public static void chmodReadForAllMacOnly(File file) {
		String prop = System.getProperty("quanevik.disable_chmod");
		if (prop != null) {
			System.out.println("[ChModUtil] Chmod Disabled.");
			return;
		}
		try {
			if (OS.isMacOS()) {
				chmodReadForAll(file);
			}
		} catch (Throwable t) {
			System.out.println("[ChModUtil] Unable to set read permissions for " + file.getName() + ": " + t.getMessage());
		}
	}

}
