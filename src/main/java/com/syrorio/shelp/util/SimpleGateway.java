/*
 * Static helpers for the gateway install: where it lives, whether its port file is held, and
 * whether a directory can be written.
 */
package com.syrorio.shelp.util;

import com.syrorio.sgateway.common.SGPortUtil;

import java.io.File;
import java.io.FileOutputStream;

import utils.ostools.OS;

public class SimpleGateway {

	/**
	 * Cached after the first call, so later calls return the same File.
	 */
	private static File SG_V3_INSTALL_LOCATION = null;

	public static File getV3InstallLocation() {
		if( SG_V3_INSTALL_LOCATION != null ) {
			return SG_V3_INSTALL_LOCATION;
		}
		String root = System.getProperty("user.home");
		// The home directory is the default root. Windows uses PROGRAMFILES and macOS uses
		// /Applications.
		if( OS.isWindows() ) {
			root = WEnv.getEnv("PROGRAMFILES");
		}
		if( OS.isMacOS() ) {
			root = "/Applications";
		}
		SG_V3_INSTALL_LOCATION = new File(new File(root), "QuaneVikService");
		return SG_V3_INSTALL_LOCATION;
	}

	public static boolean canRemoveSimpleGatewayInstallation() throws Exception {
		File f = SGPortUtil.getSGPortFile(true);
		// True only when the port file exists and is locked.
		if(f.exists()) {
			if( SGPortUtil.isSGPortFileLocked(f) ) {
				return true;
			}
		}
		return false;
	}

	public static boolean canWriteToDir(File dir) {
		dir.mkdirs();
		System.out.println("[SimpleGateway] Testing "+dir+" ...");
		FileOutputStream fout = null;
		try {
			// The result of mkdirs is ignored. A directory that could not be made shows up as this
			// write failing, which returns false.
			fout = new FileOutputStream(new File(dir, "test.tmp"));
			fout.write(0);
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		} finally {
			if( fout != null ) {
				try {
					fout.close();
				} catch (Throwable t2) {

				}
			}
		}
	}

}
