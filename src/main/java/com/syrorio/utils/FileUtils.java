package com.syrorio.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

	/** The first of the files that exists, or null if none does. */
	public static File findFirstExistingFile(File... files) {
		for (File f : files) {
			if (f != null && f.exists()) return f;
		}
		return null;
	}

	/** The whole content of the file at path. */
	public static byte[] readFileBinary(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
