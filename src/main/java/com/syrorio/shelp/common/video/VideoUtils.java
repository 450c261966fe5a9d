package com.syrorio.shelp.common.video;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.tech.video.VideoMetadata;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.SplitChunkList;
import utils.files.AtomicFileOutputStream;

/**
 * Session recordings (.svf): their file names, "<start time>--<session ID><suffix>", the server's
 * folder for them, and what their header tells about them. A recording may be split into parts
 * (name.1.svf, name.2.svf, ...); the first part starts with the header holding the metadata.
 */
public class VideoUtils {

	/** The server's recordings, in year/month folders. */
	public static final File VIDEOS_FOLDER = new File("videos");

	/** Settings kept beside a server recording (.cfg): the password viewers must give. */
	public static class VideoConfig {
		public byte[] passwordBytesUTF8;

		public boolean hasPassword() {
			return passwordBytesUTF8 != null && passwordBytesUTF8.length > 0;
		}
	}

	public static File getVideoFileName(File parentFolder, AbstractSession session, String suffix) {
		if (session == null)
			return new File(parentFolder, System.currentTimeMillis() + "--presentation" + suffix);
		return new File(parentFolder, session.getStartTime() + "--" + session.getSessionID() + suffix);
	}

	/**
	 * The server's file for a session's recording (or its .cfg/.html companions); the month's
	 * folder is created when missing.
	 */
	public static File getServerVideoFile(long sessionStartTime, String sessionID, String suffix) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(sessionStartTime);
		File folder = new File(new File(VIDEOS_FOLDER, "" + c.get(Calendar.YEAR)), String.format("%02d", c.get(Calendar.MONTH) + 1));
		folder.mkdirs();
		return new File(folder, sessionStartTime + "--" + sessionID + suffix);
	}

	public static String getSessionIDFromFileName(File video) {
		String name = video.getName();
		name = name.substring(name.indexOf("--") + 2);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	public static long getStartTimeFromFileName(File video) {
		String name = video.getName();
		return Long.parseLong(name.substring(0, name.indexOf("--")));
	}

	/** Bytes in all parts of the recording. */
	public static long getTotalSize(File video) {
		long total = 0;
		for (File f = video; f.exists(); f = SplitChunkList.iterate(f))
			total += f.length();
		return total;
	}

	public static int getPartsCount(File video) {
		int count = 0;
		for (File f = video; f.exists(); f = SplitChunkList.iterate(f))
			count++;
		return count;
	}

	/** The recorded time in milliseconds. */
	public static long getVideoDuration(File video) throws IOException {
		return readMetadata(video).getDuration();
	}

	/** The largest screen size recorded, or null when the recording does not say. */
	public static Dimension getScreenSize(File video) {
		try {
			return readMetadata(video).getScreenSize();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	private static VideoMetadata readMetadata(File video) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(video));
		try {
			ChunkHeader header = new ChunkHeader();
			header.readHeader(in);
			return VideoMetadata.deserialise(header.getHeaderData());
		} finally {
			in.close();
		}
	}

	/** Null when the recording has no settings file. */
	public static VideoConfig loadConfig(File configFile) throws IOException {
		if (!configFile.exists())
			return null;
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(configFile)));
		try {
			in.readInt(); // version
			VideoConfig config = new VideoConfig();
			int length = in.readInt();
			if (length >= 0) {
				config.passwordBytesUTF8 = new byte[length];
				in.readFully(config.passwordBytesUTF8);
			}
			return config;
		} finally {
			in.close();
		}
	}

	public static void saveConfig(File configFile, VideoConfig config) throws IOException {
		DataOutputStream out = new DataOutputStream(new AtomicFileOutputStream(configFile));
		try {
			out.writeInt(1);
			if (config.passwordBytesUTF8 == null) {
				out.writeInt(-1);
			} else {
				out.writeInt(config.passwordBytesUTF8.length);
				out.write(config.passwordBytesUTF8);
			}
		} finally {
			out.close();
		}
	}
}
