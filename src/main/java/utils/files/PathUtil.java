/*
 * Path-string helpers built on PathUtilJW: swapping a file's extension, turning backslashes into
 * forward slashes, detecting ".." components and forcing exactly one trailing slash.
 */
package utils.files;

import java.io.File;

import valriza.files.PathUtilJW;

public class PathUtil extends PathUtilJW {

	public static File replaceSuffix(File orig, String suffix) {
		String path = orig.getPath();
		int index = path.lastIndexOf('.');
		// The dot must lie inside the file name, so "dir.v1/file" is returned unchanged. "a/b.txt"
		// with "md" or ".md" gives "a/b.md", and an empty suffix just strips the extension.
		if (index != -1 && index >= path.length() - orig.getName().length()) {
			path = path.substring(0, index);
			if (suffix.length() != 0) {
				if (suffix.startsWith(".")) {
					path = path + suffix;
				} else {
					path = path + "." + suffix;
				}
			}
		}
		return new File(path);
	}

	public static boolean containsDotDot(String path) {
		path = makePathForwardSlashes(path);
		String[] components = path.split("/");
		for (String comp : components) {
			if (comp.equals("..")) {
				return true;
			}
		}
		return false;
	}

	public static String makePathForwardSlashes(String path) {
		path = path.replace('\\', '/');
		return path;
	}

	public static String ensureTrailingFwd(String path) {
		return removeTrailing(path) + "/";
	}
}
