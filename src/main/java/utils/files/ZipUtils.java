package utils.files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/** True when the file starts with the zip signature "PK\3\4". */
	public static boolean isZipFile(File f) {
		byte[] sig = new byte[4];
		try (InputStream in = new FileInputStream(f)) {
			return in.read(sig) == 4 && sig[0] == 'P' && sig[1] == 'K' && sig[2] == 3 && sig[3] == 4;
		} catch (IOException x) {
			return false;
		}
	}

	/** Unpacks every entry under targetDir; an entry that would land outside it is refused. */
	public static void extractZip(File zip, File targetDir) throws IOException {
		String root = targetDir.getCanonicalPath() + File.separator;
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				File f = new File(targetDir, e.getName());
				if (!f.getCanonicalPath().startsWith(root)) throw new IOException("Bad zip entry " + e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** A new zip holding the given files at its top level. */
	public static void addFilesToNewZip(File zipFile, File[] files) throws IOException {
		try (ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			for (File f : files) addFile(zout, f, f.getName());
		}
	}

	/** Zips f into f.zip beside it, deleting f afterwards when deleteOriginal is set. */
	public static void zipSingleFile(File f, boolean deleteOriginal) throws IOException {
		addFilesToNewZip(new File(f.getParentFile(), f.getName() + ".zip"), new File[] { f });
		if (deleteOriginal) f.delete();
	}

	/**
	 * Adds dir and everything under it to zout, named by their paths relative to base. Files and
	 * folders whose name is in excluded are left out.
	 */
	public static void appendAllToZip(ZipOutputStream zout, File base, File dir, String[] excluded) throws IOException {
		String basePath = base.getCanonicalPath();
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (Arrays.asList(excluded).contains(f.getName())) continue;
			if (f.isDirectory()) {
				appendAllToZip(zout, base, f, excluded);
			} else {
				String name = f.getCanonicalPath().substring(basePath.length() + 1).replace(File.separatorChar, '/');
				addFile(zout, f, name);
			}
		}
	}

	private static void addFile(ZipOutputStream zout, File f, String name) throws IOException {
		zout.putNextEntry(new ZipEntry(name));
		Files.copy(f.toPath(), (OutputStream) zout);
		zout.closeEntry();
	}
}
