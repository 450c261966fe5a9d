package com.syrorio.sgateway.common;

import utils.stream.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import dortanix.jwutils.JWSystem;

import utils.files.FileLockUtil;
import utils.ostools.OS;

public class SGPortUtil {

	/**
	 * Matches "sgport" and "sgport-<suffix>" names but skips their ".lock" companions. A null
	 * listing (missing folder, not a directory, I/O error) gives an empty array.
	 */
	private final static File[] getSGPortChildrenOf(File parent) {
		System.out.println("[SGPortUtil] Searching " + parent.getAbsolutePath() + " for SG port files");
		ArrayList<File> list = new ArrayList<File>();
		
		File[] children = parent.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				String name = children[i].getName();
				if (name.equals("sgport") || name.startsWith("sgport-")) {
					if (!name.endsWith(".lock")) {
						list.add(children[i]);
					}
				}
			}
		}
		
		return list.toArray(new File[0]);
	}
	
	/**
	 * Tries to parse a Simple Gateway port value from an SGPort file
	 * 
	 * @return the port if the file exists, or -1 if not
	 */
	public static int getSgPortFromFile(File sgPortFile, boolean v4Installation) throws Exception {
		if (sgPortFile.exists()) {
			String sport = "";
			FileInputStream fin = new FileInputStream(sgPortFile);
			try {
				sport = StreamUtils.readAllAsStringISO88951(fin);
			} finally {
				fin.close();
			}
			// Parsed as a double and truncated, so "8080.0" and "8080.9" both give 8080. Empty or
			// non-numeric content throws NumberFormatException.
			return (int)Double.parseDouble(sport.trim());
		}
		return -1;
	}

	/**
	 * Returns all of the SGPort files in the shared folder of the given
	 * master app
	 * 
	 * @return an array of SGPort file locations
	 */
	public static final File[] getSgPortFiles(File master) {
		return getSGPortChildrenOf(JWSystem.getAllAppVersionsSharedFolder(master));
	}

	/**
	 * Returns all of the SGPort files associated with the simple gateway
	 * service instances installed on the local machine
	 * 
	 * @return an array of SGPort file locations
	 */
	public static final File[] getSGPortFiles(boolean v4Installation) {
		if (v4Installation) {
			return getSGPortChildrenOf(JWSystem.getAllAppVersionsSharedFolder());
		} else {
			// A relative path, resolved two levels above the current working directory.
			return getSGPortChildrenOf(new File("../../"));
		}
	}

	/**
	 * Gets the SGPort file for the current service instance in the shared
	 * folder of the given master app (per user on MacOS)
	 * 
	 * @return the SGPort file location
	 */
	public static final File getSGPortFile(File master) {
		File shared = JWSystem.getAllAppVersionsSharedFolder(master);
		if (OS.isMacOS()) {
			return new File(shared, "sgport-" + System.getProperty("user.name"));
		} else {
			return new File(shared, "sgport");
		}
	}

	/**
	 * Gets the SGPort file for the current service instance (per user on
	 * MacOS). If v4Installation is false, the file is looked up in the
	 * current directory rather than the shared folder
	 * 
	 * @return the SGPort file location
	 */
	public static final File getSGPortFile(boolean v4Installation) {
		if (v4Installation) {
			if (OS.isMacOS()) {
				return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgport-" + System.getProperty("user.name"));
			} else {
				return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgport");
			}
		} else {
			// Non-v4 paths are relative to the current working directory.
			if (OS.isMacOS()) {
				return new File("sgport-" + System.getProperty("user.name"));
			} else {
				return new File("sgport");
			}
		}
	}

	public static File getSgIsRunningFile(boolean v4Installation) {
		if (v4Installation) {
			return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgrunning");
		} else {
			return new File("sgrunning");
		}
	}

	/**
	 * Returns the part of the file name after the "-" (need to do this because
	 * on some OS this bit contains the username)
	 */
	public static String getSgPortFileUsername(File file) {
		// Everything after the first dash, so "sgport-ab-cd" gives "ab-cd". A null file or a name
		// without a dash gives "".
		String id = "";
		try {
			if (file != null) {
				int dashIndex = file.getName().indexOf('-');
				if (dashIndex != -1) {
					id = file.getName().substring(dashIndex + 1);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return id;
	}

	public static FileLockUtil.LockResult getLockForSGPortOrTimeout(File sgportFile, long timeout) {
		// The lock file sits beside the port file with a ".lock" suffix. The other lock methods
		// build the same name, and the port file search skips it.
		final File lockFile = new File(sgportFile.getParentFile(), sgportFile.getName() + ".lock");
		return FileLockUtil.lockFileOrTimeout(lockFile, timeout);
	}

	public static FileLockUtil.LockResult getLockForSGPortOrBlock(File sgportFile) {
		final File lockFile = new File(sgportFile.getParentFile(), sgportFile.getName() + ".lock");
		return FileLockUtil.lockFileOrBlock(lockFile);
	}

	public static FileLockUtil.LockResult tryGetLockForSGPort(File sgportFile) {
		final File lockFile = new File(sgportFile.getParentFile(), sgportFile.getName() + ".lock");
		return FileLockUtil.tryLockFile(lockFile);
	}

	/**
	 * Checks whether the lock file of the given SGPort file is currently locked
	 */
	public static boolean isSGPortFileLocked(File sgPortFile) {
		final File lockFile = new File(sgPortFile.getParentFile(), sgPortFile.getName() + ".lock");
		return FileLockUtil.isFileCurrentlyLocked(lockFile);
	}
}
