package utils.files;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Whole-file reading and writing, copying, deleting and listing.
 */
public class FileUtil {

	public static byte[] readFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static byte[] readFile(String path) throws IOException {
		return readFile(new File(path));
	}

	/** Creates or replaces the file. */
	public static void writeFile(File f, byte[] data) throws IOException {
		writeFile(f, data, 0, data.length);
	}

	public static void writeFile(File f, byte[] data, int off, int len) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data, off, len);
		}
	}

	public static void writeFile(String path, byte[] data) throws IOException {
		writeFile(new File(path), data);
	}

	/** In the platform's default charset. */
	public static String readFileAsString(File f) throws IOException {
		return new String(readFile(f), Charset.defaultCharset());
	}

	public static String readFileAsString(String path) throws IOException {
		return readFileAsString(new File(path));
	}

	/** Reads to the end of the stream rather than by the file's size, as /proc files need. */
	public static String readFileAsString_NoBuffer(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) >= 0) bout.write(buf, 0, n);
			return bout.toString(Charset.defaultCharset());
		}
	}

	public static String readFileAsStringUTF8(File f) throws IOException {
		return new String(readFile(f), StandardCharsets.UTF_8);
	}

	public static String readFileAsStringISO88951(File f) throws IOException {
		return new String(readFile(f), StandardCharsets.ISO_8859_1);
	}

	public static void writeFileAsString(File f, String s) throws IOException {
		writeFile(f, s.getBytes(Charset.defaultCharset()));
	}

	public static void writeFileAsStringUTF8(File f, String s) throws IOException {
		writeFile(f, s.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeFileAsStringUTF8(String path, String s) throws IOException {
		writeFileAsStringUTF8(new File(path), s);
	}

	public static void writeFileAsStringISO88951(File f, String s) throws IOException {
		writeFile(f, s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The first n bytes, or the whole file when it is shorter. */
	public static byte[] readFirst(File f, int n) throws IOException {
		return readRange(f, 0, n);
	}

	/** The last n bytes, or the whole file when it is shorter. */
	public static byte[] readLast(File f, int n) throws IOException {
		return readRange(f, Math.max(0, f.length() - n), n);
	}

	private static byte[] readRange(File f, long start, int n) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			byte[] b = new byte[(int) Math.min(n, raf.length() - start)];
			raf.seek(start);
			raf.readFully(b);
			return b;
		}
	}

	/** Closes quietly; null is ignored. */
	public static void robustClose(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (Exception x) {
		}
	}

	/** Deletes quietly, retrying once after a short pause. */
	public static void robustDelete(File f) {
		if (f.delete() || !f.exists()) return;
		try {
			Thread.sleep(100);
		} catch (InterruptedException x) {
		}
		if (!f.delete()) f.deleteOnExit();
	}

	/** Deletes a file, or a folder with everything in it; symlinks are removed, not followed. */
	public static void deleteDir(File f) {
		if (f.isDirectory() && !isSymlink(f)) {
			File[] list = f.listFiles();
			if (list != null) for (File c : list) deleteDir(c);
		}
		f.delete();
	}

	/** Copies a file over any existing target. */
	public static void copy(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFast(File src, File dst) throws IOException {
		copy(src, dst);
	}

	/** Copies a file, or a folder with everything in it. */
	public static void copyFileOrDir(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			File[] list = src.listFiles();
			if (list != null) for (File c : list) copyFileOrDir(c, new File(dst, c.getName()));
		} else {
			copy(src, dst);
		}
	}

	/** Bytes in a file, or in all the files under a folder. */
	public static long recursiveSize(File f) {
		if (!f.isDirectory()) return f.length();
		long total = 0;
		File[] list = f.listFiles();
		if (list != null) for (File c : list) total += recursiveSize(c);
		return total;
	}

	/** All files (not folders) under a folder, at any depth. */
	public static File[] deepList(File dir) {
		ArrayList<File> files = new ArrayList<File>();
		deepList(dir, files);
		return files.toArray(new File[0]);
	}

	private static void deepList(File dir, ArrayList<File> files) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) deepList(f, files);
			else files.add(f);
		}
	}

	public static File createTempDirectory(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}

	public static boolean isSymlink(File f) {
		return Files.isSymbolicLink(f.toPath());
	}

	/** True when child lies somewhere inside folder (not when it is the folder itself). */
	public static boolean isDescendentOf(File child, File folder) throws IOException {
		String c = child.getCanonicalPath();
		String p = folder.getCanonicalPath();
		if (!p.endsWith(File.separator)) p += File.separator;
		return c.startsWith(p);
	}

	/** Every char not safe in a file name on any platform becomes '_'. */
	public static String normaliseAsFilename(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
	}

	/** As normaliseAsFilename, trimmed of spaces and dots at either end. */
	public static String toFilenameTrimmed(String name) {
		return normaliseAsFilename(name).replaceAll("^[\\s.]+|[\\s.]+$", "");
	}

	public static String trimTrailingSlash(String path) {
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\"))) path = path.substring(0, path.length() - 1);
		return path;
	}
}
