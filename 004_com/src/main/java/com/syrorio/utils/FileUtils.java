package com.syrorio.utils;

import java.io.File;

public class FileUtils {

	/** The first of the files that exists, or null if none does. */
	public static File findFirstExistingFile(File... files) {
		for (File f : files) {
			if (f != null && f.exists()) return f;
		}
		return null;
	}
}
