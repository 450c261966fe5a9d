package valriza.files;

import java.io.File;

public class PathUtilJW {

	/** Both '/' and '\' become this platform's separator. */
	public static String makePathNative(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/** Windows '\' separators become '/'. */
	public static String makePathNonWindows(String path) {
		return path.replace('\\', '/');
	}

	/** Drops any '/' or '\' at the end. */
	public static String removeTrailing(String path) {
		int end = path.length();
		while (end > 0 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) end--;
		return path.substring(0, end);
	}
}
