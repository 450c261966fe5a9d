package com.syrorio.sdesktop.util;

import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import dortanix.jwutils.JWSystem;

import utils.stream.StreamUtils;

/**
 * The ID persists in a file in the folder shared by all app versions, so every version and run
 * gets the same value.
 */
public class UniqueIDUtil {
	
	private static final String UNIQUE_ID_FILENAME = "unique_indentifier"; //$NON-NLS-1$

	public static String generateOrLoadUniqueID() {
		// check if we have an existing unique id file on the filesystem
		// if we have: load it and set it as this jvm's unique id
		// if we don't: write it to a file, so that we have the same id next time we run
		
		File targetDirectory = JWSystem.getAllAppVersionsSharedFolder();
		File targetFile = new File(targetDirectory, UNIQUE_ID_FILENAME);
		
		if (targetFile.exists()) {
			// An empty file is polled every 250 ms for up to 10 s. If it stays empty or can't be
			// read, it is replaced.
			long delay = System.currentTimeMillis()+10*1000;
			while (targetFile.length()==0 && System.currentTimeMillis()<delay) {
				try {Thread.sleep(250);}
				catch (InterruptedException e) {}
			}
			if(targetFile.length()>0){
				try {
					return StreamUtils.readAllAsStringUTF8(new FileInputStream(targetFile));
				} catch (Exception t) {}
			}
		}
		if (targetFile.exists())
			targetFile.delete();
		try {
			targetFile.createNewFile();
		}catch(IOException e){
			e.printStackTrace();
		}

		// Math.abs drops the minus sign except for Long.MIN_VALUE. The format is "a-b", for
		// example "123-456".
		long uniqueID1 = Math.abs(SecurityUtil.nextSecureID());
		long uniqueID2 = Math.abs(SecurityUtil.nextSecureID());
		String code = uniqueID1 + "-" + uniqueID2; //$NON-NLS-1$
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(targetFile);
			fout.write(code.getBytes("UTF-8")); //$NON-NLS-1$
			fout.close();
		} catch (IOException e) {
			// The ID is still returned but not saved, so the next run generates a new one.
			System.out.println("[UniqueIDUtil] WARNING: Unable to save the unique ID of this remote machine."); //$NON-NLS-1$
			e.printStackTrace();
		}
		return code;
	}
}
