package com.syrorio.sdesktop.util;

import com.syrorio.shelp.util.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import utils.stream.StreamUtils;

/**
 * A small tool to provide and read a unique ID for this machine
 * 
 */
public class UniqueIDUtil 
{
	/**
	 * The filename of the unique ID in the shared app folder
	 */
	private final static String UNIQUE_ID_FILENAME = "unique_indentifier";
	
	/**
	 * Loads the unique ID for this machine, or generates and saves one if
	 * there is none yet.
	 * 
	 * @return The loaded or generated ID.
	 */
	public static String generateOrLoadUniqueID()
	{
		// The folder is shared across all app versions, so they read the same ID.
		File targetDirectory = JWSystem.getAllAppVersionsSharedFolder();
		File targetFile = new File(targetDirectory, UNIQUE_ID_FILENAME);
		
		// The file may exist but still be being written to, so wait up to ten seconds for content.
		if(targetFile.exists())
		{
			// Ten-second deadline, checked every 250 ms, so at most about 40 checks.
			long sleepTime = System.currentTimeMillis() + (1000 * 10);
			
			while(targetFile.length() == 0 && System.currentTimeMillis() < sleepTime)
				try { Thread.sleep(250); } catch (InterruptedException ex) {}
			
			// Try to read shared file
			if(targetFile.length() > 0)
			{
				// A read failure falls through and a new ID replaces the stored one.
				try {
					return (StreamUtils.readAllAsStringUTF8(new FileInputStream(targetFile)));
				} catch(Exception e){}
			}
		}
			
		// File missing, empty or unreadable: recreate it
		if(targetFile.exists())
			targetFile.delete();
		
		// A failure here is only printed; the write below is still attempted.
		try { targetFile.createNewFile();} catch (IOException ex) { ex.printStackTrace(); }

		// Two random IDs joined by a dash
		long uniqueID1 = Math.abs(SecurityUtil.nextSecureID());
		long uniqueID2 = Math.abs(SecurityUtil.nextSecureID());

		final String DELIMITER="-";
		// Form is "<digits>-<digits>".
		String code = uniqueID1+DELIMITER+uniqueID2;
			
		// Write the unique ID for this machine (shared file)
		try {
			FileUtil.writeFileAsStringUTF8(targetFile,
					code);
		} catch (IOException ex) {
			System.out.println("[UniqueIDUtil] WARNING: Unable to save the unique ID of this remote machine.");
			ex.printStackTrace();
		}

		// Returned even if saving failed, so the next call may produce a different ID.
		return (code);
	}
	
}
