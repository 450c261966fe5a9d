/*
 * Stores one two-tier key string per URL and tech username, each in its own file encrypted through
 * the Rijndael streams with a fixed passphrase. getKeyFor and setKeyFor both replace a null
 * username with the OEM admin name and build the path through getFileLocation, so a key written
 * for a pair is read back for the same pair.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.licence.OemBranding;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import dortanix.jwutils.JWSystem;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.string.Normaliser;

/**
 * For managing Two Tier keys on the Tech PC.
 * 
 * Each key is stored encrypted in its own file, named after the URL and the tech username.
 * 
 */
public class TechTwoTierKeyManager {

	public TechTwoTierKeyManager() {
	}
	
	public static String getKeyFor(String techUsername, String url) {
		
		if (techUsername==null)
			techUsername = OemBranding.OEM_ADMIN_USERNAME;
		
		final String KEY = "gy8UtTFBYb;Z1g3iuy12gi;e{m9PhiWl7t9djdbavs,msg3u14yy9783ndocmla..lrh2u3rhhhhh";
		
		// A missing file and any IOException while reading both give null, so callers cannot tell
		// them apart.
		File f = getFileLocation(url, techUsername);
		if (!f.exists())
			return null;
		
		FileInputStream fin = null;
		try {
			// Pairs with the AtomicFileOutputStream that setKeyFor writes through.
			AtomicFileOutputStream.prepareForReading(f);
			fin = new FileInputStream(f);
			RijndaelDecryptionStream bfin = new RijndaelDecryptionStream( new BufferedInputStream(fin),KEY);
			String s = DataUtils.readStringUTF8(bfin);
			return s;
		} catch (IOException ex) {
		} finally {
			try {fin.close();} catch (Throwable t) {}
		}
		
		
		return null;
		
	}

	public static void setKeyFor(String techUsername, String url, String key) throws IOException {
		
		if (techUsername==null)
			techUsername = OemBranding.OEM_ADMIN_USERNAME;
		
		final String KEY = "gy8UtTFBYb;Z1g3iuy12gi;e{m9PhiWl7t9djdbavs,msg3u14yy9783ndocmla..lrh2u3rhhhhh";
		
		File f = getFileLocation(url, techUsername);
		// The old file is removed first, so a null key simply deletes any stored key.
		if (f.exists())
			f.delete();
		
		if (key==null)
			// Just delete it
			return;
		
		AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
		RijndaelEncryptionStream bfout = new RijndaelEncryptionStream( new BufferedOutputStream(fout),KEY);
		DataUtils.writeStringUTF8(bfout, key);
		bfout.flush();
		bfout.close();
	}
	
	/**
	 * Uses the shared folder for all app versions when there is one, otherwise a relative path;
	 * either way the name is "twotier", the made-safe URL, "-", the made-safe username, then
	 * ".key".
	 */
	private static final File getFileLocation(String url, String techUsername) {
		System.out.println("[TwoTierKeyRepository] Retrieving ID file location");
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		if (parent==null)
			return new File("twotier"+Normaliser.safeWithoutNormalising(url)+"-"+Normaliser.safeWithoutNormalising(techUsername)+".key");
		return new File(parent,"twotier"+Normaliser.safeWithoutNormalising(url) +"-"+ Normaliser.safeWithoutNormalising(techUsername)+".key");
	}
	
}
