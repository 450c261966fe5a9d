package com.syrorio.sdesktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import utils.progtools.AutoFetchURL;
import utils.stream.StreamUtils;
import utils.string.HexData;

/**
 * The file lists a server publishes so a client can tell which files it must fetch. One line per
 * file: "ACTION name size md5", separated by tabs. A missing file is listed with size 0, which
 * tells the client to delete its copy.
 */
public class VersionFiles {

	public static class FileInfo {
		public String action;
		public String filename;
		public long requiredFileSize;
		public String md5;
	}

	public static String getMD5OfFile(File f) {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
			return HexData.byteArrayToHexString(md.digest());
		} catch (Exception x) {
			return "";
		}
	}

	public static void appendToBuffer(String action, File f, StringBuffer sb) {
		appendToBuffer(action, f.getName(), f, sb);
	}

	public static void appendToBuffer(String action, String name, File f, StringBuffer sb) {
		boolean exists = f != null && f.exists();
		sb.append(action).append('\t').append(name).append('\t').append(exists ? f.length() : 0L)
				.append('\t').append(exists ? getMD5OfFile(f) : "").append('\n');
	}

	public static FileInfo[] parseVersionFiles(String url) throws IOException {
		InputStream in = AutoFetchURL.getInputStreamAndHandleTLSDowngrade(new URL(url), null);
		String text = new String(StreamUtils.readAllAndClose(in), "UTF-8");
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		for (String line : text.split("\n")) {
			String[] parts = line.trim().split("\t");
			if (parts.length < 3)
				continue;
			FileInfo fi = new FileInfo();
			fi.action = parts[0];
			fi.filename = parts[1];
			fi.requiredFileSize = Long.parseLong(parts[2]);
			fi.md5 = parts.length > 3 ? parts[3] : "";
			list.add(fi);
		}
		return list.toArray(new FileInfo[0]);
	}
}
