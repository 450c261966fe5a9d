/*
 * Finds OS X volumes by listing the directories under /Volumes and checking which one resolves
 * canonically to "/". The main volume's name is cached in a static field under the class lock once
 * found; a failed lookup is not cached and is retried on the next call.
 */
package utils.swing.components.path.elements;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class OSXVolumeUtil {
	
	private static String OSX_MAIN_VOLUME_NAME = null;
	
	public static synchronized String getOSXVolumeName() {
		if (OSX_MAIN_VOLUME_NAME != null) return OSX_MAIN_VOLUME_NAME;
		else {
			// Get the name of the main volume.
			File[] roots = getMacRoots();
			// listFiles gives null when /Volumes is missing or unreadable.
			if (roots == null) return null;
			
			for (File f : roots) {
				try {
					if (!f.getCanonicalPath().equals("/")) continue;
					OSX_MAIN_VOLUME_NAME = f.getName();
					return OSX_MAIN_VOLUME_NAME;
				} catch (Throwable t) {t.printStackTrace();}
			}
			return null;
		}
	}
	
	public static boolean isOSXRootDrive(File chosenFile) {
		// The string test skips filesystem access for "/" itself; any other file counts only if
		// its canonical path, with links resolved, is "/".
		if (chosenFile.toString().equals("/")) return true;
			try {
				if (!chosenFile.getCanonicalPath().equals("/")) return false;
			} catch (IOException e) {e.printStackTrace();return false;}
		return true;
	}
	
	public static File[] getMacRoots() {
		File volumes = new File("/Volumes");
		return volumes.listFiles(new FileFilter() {
			public boolean accept(File path) {
				if (path.isDirectory()) {
					// Directories named MobileBackups are left out of the volume list.
					return !path.getName().equals("MobileBackups");
				}
				return false;
			}
		});
	}
}
