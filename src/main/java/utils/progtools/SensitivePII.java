package utils.progtools;

import java.io.File;

/**
 * Where files holding personal data are kept: a folder in the user's home that only the user may
 * read.
 */
public class SensitivePII {
	public static File getPiiFolder() {
		File folder = new File(System.getProperty("user.home"), "SensitiveData");
		if (folder.mkdirs()) {
			folder.setReadable(false, false);
			folder.setReadable(true, true);
			folder.setWritable(false, false);
			folder.setWritable(true, true);
			folder.setExecutable(false, false);
			folder.setExecutable(true, true);
		}
		return folder;
	}
}
