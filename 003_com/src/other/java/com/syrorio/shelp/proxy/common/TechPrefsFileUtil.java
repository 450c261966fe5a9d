/*
 * Builds paths to per-technician preference files under configuration/techprefs, relative to the
 * working directory, and prunes that folder. The two path builders create the folder on demand and
 * differ only in the key: one uses the login, the other the user ID, so one prefix gives different
 * file names under the two schemes. removeAllBut deletes the .gz files in that folder that are not
 * in the keep list.
 */
package com.syrorio.shelp.proxy.common;

import com.syrorio.shelp.proxy.config.TechUser;

import java.io.File;
import java.util.ArrayList;

public class TechPrefsFileUtil {
	private static final File PREFS_DIR = new File("configuration", "techprefs");
	
	public static File deprecated_getPrefsFile(String login, String prefix) {
		if (!PREFS_DIR.exists()) {
			PREFS_DIR.mkdirs();
		}
		return new File(PREFS_DIR, "prefs_" + prefix + "_" + login + ".txt.gz");
	}
	
	public static File getPrefsFileV2(TechUser user, String prefix) {
		if (!PREFS_DIR.exists()) {
			PREFS_DIR.mkdirs();
		}
		return new File(PREFS_DIR, "prefs_" + prefix + "_" + user.getUserID() + ".txt.gz");
	}
	
	public static void removeAllBut(ArrayList<File> filesToKeep) {
		if (!PREFS_DIR.exists()) {
			return;
		}
		File[] children = PREFS_DIR.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.getName().endsWith(".gz")) {
					// File.equals compares path strings, so kept entries must be spelled as
					// PREFS_DIR plus the name, as the builders above make them; the same file
					// under another path form is not matched and is deleted.
					if (!filesToKeep.contains(child)) {
						child.delete();
					}
				}
			}
		}
	}
}
